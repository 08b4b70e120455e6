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
import android.content.res.Resources;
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

public class Audio221693 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Brings the cache states of the playlist's tracks in line with the player and the cached files.
	 */
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Must be assigned before execute(); doInBackground and onPostExecute read the activity's
		 * playlist, services and recycler view through it with no null check of their own.
		 */
		Audio221693 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean hasContent = false;
			// The playlist and playback service are read once into locals, so the whole pass works
			// on one snapshot even if the fields are replaced while it runs.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				final boolean autoPrune = CachePolicy.isStorageAvailable();
				final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null) {
					// Decides whether any track of this list can be marked as playing; when the
					// service holds another list, every track of this one is treated as not
					// current.
					final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					final AudioItem nowPlaying;
					if (playingThisPlaylist) {
						nowPlaying = audioService.getCurrentItem();
					}
					else {
						// An empty item stands in for the current track when another list is
						// playing; the later playing and paused branch also requires
						// playingThisPlaylist, so no track here is marked.
						nowPlaying = AudioItem.empty();
					}
					final int trackCount = playlist.size();
					// The loop checks isCancelled on every track, so cancelling the task in onStop
					// ends the pass part way through without finishing the remaining tracks.
					for (int t = 0; (t < trackCount) && !this.isCancelled(); ++t) {
						final AudioItem track = playlist.getItem(t);
						if (track != null) {
							final String fromUri = track.uri;
							final boolean nowPlayingTrack = track.matches(nowPlaying);
							// Only tracks the cache service already knows get their cached flag
							// and stale states corrected; the current track can still get a state
							// set below even if hasItem is false.
							if (activity.audioCacheService.hasItem(fromUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// Clear the cached flag unless caching is on and the cached file still exists
								if (cacheItem.cached && !(autoPrune && ((activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0) && new File(activity.audioCacheService.getFilePath(fromUri)).exists()))) {
									activity.audioCacheService.setItemCached(fromUri, false);
									hasContent = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued tracks start downloading when auto download is on, with
								// the same arguments as the download-without-autoplay menu entry;
								// non-downloadable tracks and live streams stay queued.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!playingThisPlaylist || !nowPlayingTrack) {
										activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
										hasContent = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING from isStreaming, or
							// PAUSED; when the service is stopped its state is left as it is.
							if (playingThisPlaylist && nowPlayingTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
										hasContent = true;
									}
									else {
										activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
										hasContent = true;
									}
								}
								else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
									hasContent = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound playback service only the cached flag check runs, since
					// there is no current track to compare states against.
					final int trackCount = playlist.size();
					for (int t = 0; (t < trackCount) && !this.isCancelled(); ++t) {
						final AudioItem track = playlist.getItem(t);
						if (track != null) {
							final String fromUri = track.uri;
							if (activity.audioCacheService.hasItem(fromUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.cached && !(autoPrune && ((activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0) && new File(activity.audioCacheService.getFilePath(fromUri)).exists()))) {
									activity.audioCacheService.setItemCached(fromUri, false);
									hasContent = true;
								}
							}
						}
					}
				}
			}
			// Boxed into an Object because the task is declared with raw AsyncTask types, and
			// onPostExecute casts it back.
			return new Boolean(hasContent);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean hasContent = (Boolean)result;
			// Nothing is redrawn when the task was cancelled, nothing changed, or the recycler
			// view is gone.
			if (!this.isCancelled() && hasContent && (activity.recyclerView != null)) {
				final RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
				if (rvAdapter != null) {
					rvAdapter.notifyDataSetChanged();
				}
			}
		}
	}

  /**
   * Builds share text as title followed by the non-empty artist, album and year in parentheses,
   * then the URI if it is shareable, all wrapped in the listening_to string. For example title T
   * with album A and year Y but no artist gives "T (A, Y)".
   */
  private String getNowPlayingText(final AudioItem item) {
    String text = "";
    if (item != null) {
      final String trackTitle = item.title;
      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = ((artist != null) && (artist.length() > 0));
        final boolean hasAlbum = ((album != null) && (album.length() > 0));
        final boolean hasYear = ((year != null) && (year.length() > 0));
        // With none of artist, album or year the title stands alone with no empty parentheses.
        if (hasArtist || hasAlbum || hasYear) {
          text = trackTitle + " (";
          if (hasArtist) {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (hasAlbum) {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (hasYear) {
            text = text + year;
          }
          text = text + ")";
        }
        else {
          text = trackTitle;
        }
        // The shareable URI is appended after one space, so "T (A, Y)" becomes "T (A, Y) "
        // followed by the URI.
        if (item.hasShareableUri()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      }
      else {
        // An item without a title falls back to its bare URI, and the shareable check is not
        // applied in this case.
        final String fromUri = item.uri;
        if ((fromUri != null) && (fromUri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    // The text is always passed through the listening_to format string, also when it is still
    // empty because the item was null or had neither title nor URI.
    text = getString(R.string.listening_to, text);
    return text;
  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions from the adapter are ignored; otherwise the tapped row starts playing at
    // once.
    if (position >= 0) {
			playTrack(position);
			logEvent();
			final String analyticsTitle = this.getActivityTitleForAnalytics();
		}
	}

  /**
   * Treats the device as having phone service when no TelephonyManager is returned, and reports
   * false only for PHONE_TYPE_NONE; it hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean hasPhoneService() {
    boolean result = true;
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return result;
  }

  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    // Each entry's group id is the action code and its item id is the track position;
    // onContextItemSelected reads both back. Invalid positions get no entries at all.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      final AudioItem trackItem = playlist.getItem(position);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        // Track info is offered only when the item exists; a null item still gets the sound and
        // share entries under a generic header.
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both its flag and phone service, while the notification and alarm
      // entries only need their flags.
      if (ringtoneEnabled && hasPhoneService()) {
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
  public boolean onContextItemSelected(final MenuItem item) {
    boolean rv = false;
    // The item id is the playlist position the entry was built for; -1 hands the item to the
    // superclass.
    final int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        // Groups 1 to 3 set the track as ringtone, notification or alarm sound; without
        // write-settings access the request is stored and resumed in onActivityResult.
        case 1:
          if (ringtoneEnabled) {
            if (this.canWriteSettings()) {
              requestRingtone(1, position);
            }
            else {
              requestWriteSettings(1, position);
            }
          }
          // The item is reported as handled even when the feature flag is off, so it never reaches
          // the superclass.
          rv = true;
          break;
        case 2:
          if (notificationEnabled) {
            if (this.canWriteSettings()) {
              requestRingtone(2, position);
            }
            else {
              this.requestWriteSettings(2, position);
            }
          }
          rv = true;
          break;
        case 3:
          if (alarmEnabled) {
            if (this.canWriteSettings()) {
              requestRingtone(3, position);
            }
            else {
              this.requestWriteSettings(3, position);
            }
          }
          rv = true;
          break;
        case 4:
          if (shareEnabled) {
            // Sharing a row sends a text/plain ACTION_SEND with that track's text, and shows a
            // toast instead when the playlist or item is missing.
            Intent shareIntent = null;
            if (playlist != null) {
              final AudioItem trackInfo = playlist.getItem(position);
              if (trackInfo != null) {
                String listeningToString = getNowPlayingText(trackInfo);
                String sharedText;
                // Falls back to the listening_to text built from the app name when the track text
                // came out empty.
                if (listeningToString.length() == 0) {
                  listeningToString = this.getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));
                }
                sharedText = listeningToString;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          rv = true;
        break;
        // pendingItem must be set before showDialog, because onPrepareDialog for the progress
        // dialog reads it to start the metadata fetch.
        case 6:
          if (playlist != null) {
            final AudioItem trackInfo = playlist.getItem(position);
            if (trackInfo != null) {
              trackInfo.type.isLiveStream();
              pendingItem = trackInfo;
              showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
          rv = true;
        break;
        // Group 11 downloads the track with autoplay, through the bound cache service or, when
        // unbound, through a DOWNLOAD intent carrying the URI and AUTOPLAY true.
        case 11:
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(position);
            if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(trackItem.uri, false, true);
              }
              else {
                Intent cacheIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", trackItem.uri);
                cacheIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
                this.startService(cacheIntent);
              }
              logEvent();
              final String analyticsTitle = this.getActivityTitleForAnalytics();
            }
          }
          rv = true;
          break;
        // Group 12 is the same download path with autoplay off, in both the bound and intent form.
        case 12:
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(position);
            if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(trackItem.uri, false, false);
              }
              else {
                final Intent cacheIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", trackItem.uri);
                cacheIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
                this.startService(cacheIntent);
              }
            }
          }
          rv = true;
          break;
        // Cancelling a download needs the bound cache service; unlike download and delete there is
        // no intent fallback, so it does nothing while unbound.
        case 13:
          if ((playlist != null) && (audioCacheService != null)) {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              this.audioCacheService.cancelDownload(trackItem.uri);
            }
          }
          rv = true;
          break;
        // Groups 14 and 15 both play the track at this position, like a tap on the row.
        case 14:
          this.playTrack(position);
          logEvent();
          String analyticsTitle = this.getActivityTitleForAnalytics();
          rv = true;
          break;
        case 15:
          this.playTrack(position);
          logEvent();
          analyticsTitle = this.getActivityTitleForAnalytics();
          rv = true;
          break;
        // Pause is sent only when this row is the current track of the playlist the service holds;
        // pausing any other row does nothing.
        case 16:
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          rv = true;
          break;
        // Stop follows the same rule as pause and only reaches the service for its current track
        // of this playlist.
        case 17:
          if ((audioService != null) && (playlist != null)) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          rv = true;
          break;
        // Rewinding the current track seeks the service to 0 and clears the stored cache position;
        // for any other row only the stored cache position is cleared. Either change redraws the
        // list.
        case 18:
          if (audioService != null && playlist != null) {
            boolean update = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (this.audioCacheService != null) {
                final String fromUri = playlist.getItemUri(position);
                audioCacheService.setItemPosition(fromUri, 0);
              }
              update = true;
            }
            else if (this.audioCacheService != null) {
              final String fromUri = playlist.getItemUri(position);
              audioCacheService.setItemPosition(fromUri, 0);
              update = true;
            }
            if (update) {
              final RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
              if (rvAdapter != null) {
                rvAdapter.notifyDataSetChanged();
              }
            }
          }
          rv = true;
          break;
        // Deletes the track's cached copy through the bound service, or through a DELETE intent
        // carrying the URI when unbound.
        case 19:
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(trackItem.uri);
              }
              else {
                final Intent cacheIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", trackItem.uri);
                this.startService(cacheIntent);
              }
            }
          }
          rv = true;
          break;
        // Group ids not listed here, such as those added by other code, go to the superclass.
        default:
          rv = super.onContextItemSelected(item);
          break;
      }
    }
    else {
      rv = super.onContextItemSelected(item);
    }
    return rv;
  }

  private static ActivityHelper activityHelper = new ActivityHelper();

  private static boolean enabled = true;

	/**
	 * Replaced as a whole by the playlist manager receiver and by the playback connection when the
	 * service holds the same list; stays null until a load or build finishes, so readers check it.
	 */
	private Playlist playlist;

	/**
	 * The theme color or resource for share text
	 */
	int themeColor = -1;

  /**
   * The refresh menu item, or null when the menu is not created yet or the item was removed; the
   * refresh animation methods check it.
   */
  private MenuItem refreshItem;

  /**
   * needRefreshAction keeps the refresh item in the menu; startProgressWhenReady records an
   * animation request made before the menu existed, which onCreateOptionsMenu then starts.
   */
  private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	private ImageButton playButton;
	private ImageButton pauseButton;

  /**
   * Tint for the transport buttons and time texts; applyColors replaces it with the theme text
   * color or the toolbar swatch title color.
   */
  private int activeColor = 0xdfffffff;

  /**
   * Set on service connection and cleared only in onDestroy, so it can still point to the service
   * after onStop unbinds.
   */
  private AudioService audioService;
  /**
   * The binding flags are true from bindService until onStop, so onStop also unbinds connections
   * that have not connected yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When true, refreshList or the playback connection plays track 0 once the list and service
	 * are both ready, then clears it.
	 */
	private boolean pendingPlayback;

	/**
	 * True when the track resources have to be expanded by the playlist manager; it makes onStop
	 * save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;

	@Override
	protected String getActivityTypeForAnalytics() {
  	return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio221693_activity_title);
	}

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string array resource.
    Resources r = getResources();
    return r.getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

	/**
	 * Set while the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Screen rotation taken from the default display in onCreate.
	 */
	private int lastRotation = -1;

	private CacheLoader cacheLoader;

	/**
	 * Created each time the cache service connects and cancelled in onStop, so at most one is
	 * referenced at a time.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * One Toast object is reused so a new message replaces the text of the one on screen instead
	 * of queueing another.
	 */
	private Toast toast = null;

	/**
	 * True while the track info dialog is open; saved across recreation and cleared by the
	 * dialog's button and cancel listeners.
	 */
	boolean showingTrackInfo;

	/**
	 * pendingItem is the track whose info is being fetched and metadataTask the running fetch, so
	 * the progress dialog's cancel and onDestroy can stop it.
	 */
	AudioItem pendingItem;
	TrackInfoTask metadataTask;

	/**
	 * URI of the last live stream whose metadata fetch returned nothing; isNewHtml then skips a
	 * new fetch for that same URI. Written from a posted runnable and read on dialog preparation.
	 */
	volatile String lastBadHtml;

// track info views
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved in onSaveInstanceState and applied after the
	 * dialog is prepared; showTrackInfo resets it to 0 for each new track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
//

  private static String logEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * May be called from a task callback, so all dialog work is posted to the main-thread handler.
   * The progress dialog is removed and the fields filled before showDialog, because
   * onPrepareDialog reads those fields.
   */
  void showTrackInfo(final AudioItem pending, final TrackMetadata data) {
		metadataTask = null;
		pendingItem = null;
    final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          populateTrackInfo(pending, data);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // A live stream that produced no metadata is remembered, so the next request for the
          // same URI shows empty info at once instead of fetching again.
          if ((data == null || data == TrackMetadata.empty()) && pending.type.isLiveStream()) {
            lastBadHtml = pending.uri;
          }
				}
			});
		}
  }

  /**
   * Fills the track info texts from the item and, for streams, from the server metadata.
   */
  private void populateTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Emptiness is an identity check against the shared TrackMetadata.empty() instance, which the
    // fetch path passes when it skips fetching.
    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
      final String lineSeparator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        // With a song title the dialog title becomes the item title, a blank line, then the song
        // title, using the platform line separator.
        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      // A nonzero status reads as online; then the current and unique listeners, peak, maximum and
      // bitrate follow, one per line.
      trackInfoShoutcast = new StringBuilder()
          .append(metadata.status != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
          .toString();
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always cleared here, so onPrepareDialog hides those three
    // sections for every track.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * SHUFFLE only tints the button with the active color; SEQUENTIAL and any other mode restore the
   * shuffle icon and apply the inactive tint.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
    final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (mode) {
        case SHUFFLE:
          imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, persists it under
   * PLAYLIST_MODE and optionally shows a toast. The service list is shuffled only when it does not
   * already have the same order as the local list, so a shared order is kept.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String statusMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Shuffling happens only when switching to SHUFFLE; switching back to SEQUENTIAL sets the
        // mode without reordering here.
        playlist.shuffle();
      }
    }
    final Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (!((playlist != null) && servicePlaylist.hasSameOrder(playlist))) {
          servicePlaylist.shuffle();
        }
      }
    }
    this.updateShuffleIndicator(mode);
    // getShuffleMode reads this same preference back, so the choice survives restarts and is
    // reapplied to loaded playlists.
    final SharedPreferences p = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
    if (p != null) {
      final SharedPreferences.Editor editor = p.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the value is on disk before a later getShuffleMode call
        // reads it.
        editor.commit();
      }
    }
    if ((statusMessage != null) && (statusMessage.length() > 0)) {
      showToast(statusMessage);
    }
  }

  /**
   * ALL_TRACKS and ONE_TRACK get the active tint with the repeat or repeat-one icon; OFF and any
   * other mode get the repeat icon with the inactive tint.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
    final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (mode) {
        case ALL_TRACKS:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the service, then on the local playlist, updates the indicator, persists it
   * under REPEAT_MODE and shows the toast when a message is given.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    this.updateRepeatIndicator(mode);
    final SharedPreferences p = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
    if (p != null) {
      final SharedPreferences.Editor editor = p.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((statusMessage != null) && (statusMessage.length() > 0)) {
      this.showToast(statusMessage);
    }
  }

	/**
	 * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; the progress
	 * dialog precedes the info dialog for each request.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  @Override
  public void onClick(final View v) {
		if (v != null) {
			// Dispatches taps from the transport buttons and the shuffle and repeat indicators,
			// all registered in onCreate with this activity as listener.
			switch (v.getId()) {
				case R.id.play: {
          // Play gives the local playlist to the service and starts at its current index, or 0
          // without a playlist; nothing happens while the service is not bound.
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            final Intent si = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            si.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            si.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
            this.startService(si);
            logEvent();
            final String analyticsTitle = this.getActivityTitleForAnalytics();
          }
        }
        break;
				case R.id.pause: {
          if (audioService != null) {
            final Intent si = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            this.startService(si);
          }
        }
        break;
				case R.id.stop: {
          if (audioService != null) {
            final Intent si = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(si);
          }
        }
        break;
				case R.id.prev: {
          // With the service holding this list, previous goes to the service; otherwise only the
          // local current index moves and the list is redrawn.
          if (this.isPlayingThisPlaylist()) {
            final Intent si = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            this.startService(si);
          }
          else {
            if (playlist != null) {
              playlist.previous();
              final RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
              if (rvAdapter != null) {
                rvAdapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
				case R.id.next: {
          // Next mirrors previous, with the local step marked as a manual advance.
          if (this.isPlayingThisPlaylist()) {
            final Intent si = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            this.startService(si);
          }
          else {
            if (playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);
              final RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
              if (rvAdapter != null) {
                rvAdapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
        case R.id.indicator_shuffle: {
          // Toggles between sequential and shuffle, reading the current mode from the saved
          // preference.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          }
          else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          }
        }
        break;
        case R.id.indicator_repeat:
          // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
          // new mode.
          final Playlist.RepeatMode mode = getRepeatMode();
          switch (mode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
        default:
				break;
			}
		}
  }

  /**
   * Read from PodcastPreferences in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Feature flags checked when building the context menu, handling its entries and creating the
   * options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Created with the activity on the main thread; background callbacks post dialog and toast work
   * through it.
   */
  private final Handler handler = new Handler();

  /**
   * Current phase of the blinking time text, flipped by the blinker's runnable.
   */
  private boolean blinkOn = false;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private int inactiveColor = 0xdfffffff;
  private int toolbarColor;

  /**
   * A swatch of -1 takes the text color of the toolbar theme, any other value is used as the
   * active color. The inactive color is derived from it through the toolbar theme, or equals it
   * when there is no toolbar theme.
   */
  private void applyColors(final int swatchColor) {
    if (swatchColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
      }
    }
    else {
      activeColor = swatchColor;
    }
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme),  activeColor);
    }
    // Play, pause, previous, next and both time texts get the active color; shuffle and repeat
    // start inactive until their indicator updates run.
    final ImageView playButton = (ImageView)this.findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseButton= (ImageView)this.findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.activeColor);
    }
    final ImageView prev = (ImageView)this.findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView next = (ImageView)this.findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.activeColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleColor) {
    // The controls background is recolored only for a real swatch color, while applyColors always
    // runs with the title color, which may itself be -1.
    if (swatchColor != -1) {
      this.toolbarColor = swatchColor;
      final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyColors(swatchTitleColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
		// The music controls stub must be inflated before the buttons below are looked up, because
		// they live in that layout.
		super.onCreate(savedInstanceState);
    this.setToolbarTitle(R.string.Audio221693_activity_title);
		ViewStub vsb = (ViewStub)this.findViewById(R.id.music_controls);
		if (vsb != null) {
			vsb.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			vsb.setInflatedId(ViewStub.NO_ID);
			View inflatedView = vsb.inflate();
			if (inflatedView == null) {
				vsb.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updateControls switches their visibility on
		// every state change.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
    ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)this.findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    // The list uses a fixed-size recycler view with a vertical linear layout; refreshList attaches
    // the adapter later.
    this.recyclerView=  (RecyclerView)this.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
		// Resolved once; a value kept from earlier is not resolved again.
		if (themeColor == -1) {
			themeColor = ThemeUtils.resolve(this);
		}

    boolean showingFeedInfo = false;
    // Restores the track info dialog state, the pending fetch, the status text and the refresh
    // menu flags saved by onSaveInstanceState.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      this.pendingItem = (AudioItem)savedInstanceState.getParcelable(PENDING_TRACK_INFO_KEY);
      if (this.pendingItem != null) {
        // A restored pending item means a fetch was in progress, which later selects the zero max
        // age for loading.
        showingFeedInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      this.trackTitle = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (this.trackTitle != null) {
        this.setTrackTitle(trackTitle);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
      this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }
		this.pendingPlayback = false;
    // When the playlist manager is idle the list is loaded or built here; when it is busy its
    // broadcast delivers the list later.
    if (!Audio221693_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio221693_track_types, R.array.Audio221693_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
        // Expandable lists are loaded from the saved JSON with a max age of zero while track info
        // is being restored, otherwise one day.
        this.loadPlaylist((this.showingTrackInfo || showingFeedInfo) ? 0 : MILLISECS_IN_A_DAY);
			}
			else {
        // A non-expandable list is built at once from the four track resource arrays with the
        // saved shuffle and repeat modes and shown immediately.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio221693/playlist_698220_495624_221693";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio221693_track_files, R.array.Audio221693_track_titles, R.array.Audio221693_track_descriptions, R.array.Audio221693_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = this.getClass().getName();
        this.playlist = trackBuilder.build();
				refreshList();
			}
		}
    else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags; after recreation the values restored
				// from the bundle are kept.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio221693_track_types, R.array.Audio221693_track_files);
			}
      // Keeps the refresh animation running if the manager is still expanding when the activity is
      // recreated.
      if (Audio221693_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
		final WindowManager window = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = window.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
    // Default colors are applied before any toolbar swatch arrives; onToolbarSwatchReady applies
    // them again with the swatch.
    this.applyColors(-1);
	}


  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
  }

  /**
   * Shows pause and hides play only when the new state is playing and the service holds this
   * playlist; any other combination shows play.
   */
  private void updateControls(final boolean newPlayingSetting) {
    final boolean thisPlaylist = (newPlayingSetting && this.isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Returns false for a null URI, and true for any URI that differs from lastBadHtml, including
   * every URI while lastBadHtml is still null.
   */
  private boolean isNewHtml(final String fromUri) {
    boolean result = false;
    final String html = fromUri;
    if (html != null) {
      final String lastHtml = lastBadHtml;
      result = !html.equals(lastHtml);
    }
    return result;
  }

  /**
   * Holds a ringtone request across the settings screen or permission prompt. The type is the menu
   * code 1 to 3, not a RingtoneManager type, and -1 means no request.
   */
  private int pendingRingtoneType = -1;
  private int pendingPosition = -1;

  /**
   * Before Android M write-settings access is granted with the app, so only newer versions ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean canWrite = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Stores the request, then asks the user; the positive button opens the system write-settings
   * page for this package with request code 50, any other button or cancelling clears the request.
   */
  private void requestWriteSettings(final int ringtoneType, final int position) {
    pendingRingtoneType = ringtoneType;
    pendingPosition = position;
    final String desiredPermission = this.getString(R.string.write_settings_permission_request);
    this.showPermissionDialog(desiredPermission, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialogInterface, final int clickIndex) {
        switch (clickIndex) {
          case DialogInterface.BUTTON_POSITIVE: {
            final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
            startActivityForResult(settingsIntent, 50);
          }
          break;
          default:
          pendingRingtoneType = -1;
          pendingPosition = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingPosition = -1;
      }
    });
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Request 50 returns from the write-settings page; the stored request resumes if access is
    // granted now, otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRingtoneType != -1) && (pendingPosition != -1)) {
          requestRingtone(pendingRingtoneType, pendingPosition);
        }
      }
      else {
        pendingRingtoneType = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Stores the request, then checks storage permission. With it granted the sound is set at once
   * and the request cleared; otherwise the permission request uses ringtoneType as its request
   * code so onRequestPermissionsResult can map it back.
   */
  private void requestRingtone(final int ringtoneType, final int position) {
    pendingRingtoneType = ringtoneType;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final String permissionRequest = this.getString(R.string.file_save_permission_request);
        this.showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the stored type at click time as the request code, which is the value
                    // saved at the start of this method.
                    ActivityCompat.requestPermissions(Audio221693.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRingtoneType = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingPosition = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    }
    else {
      // Maps the menu codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
      // other code sets nothing.
      switch (ringtoneType) {
        case 1: this.setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
        case 2: this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: this.setAsSound(position, RingtoneManager.TYPE_ALARM); break;
        default: break;
      }
      pendingRingtoneType = -1;
      pendingPosition = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Request codes 1 to 3 are the menu codes passed to requestPermissions; on a grant the stored
    // position is set as that sound type.
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          this.setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          this.setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          this.setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The stored request is cleared after every result, granted or not, and also for codes handed
    // to the superclass.
    pendingRingtoneType = -1;
    pendingPosition = -1;
  }

  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate; a key changed on one
   * side must change on the other.
   */
  final private static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  final private static String LAST_BAD_HTML_KEY = "LastBad7Html";
  final private static String PENDING_TRACK_INFO_KEY = "GettingTrackInfo";
  final private static String STATUS_TEXT_KEY = "StatusText";
  final private static String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
  final private static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  final private static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  final private static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  final private static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  final private static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  final private static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  final private static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  final private static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  final private static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	/**
	 * 1000 times 60 times 60 times 24 gives 86,400,000 milliseconds, well inside the int range.
	 */
	final private static int MILLISECS_IN_A_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Asks the playlist manager service to load the saved playlist file; the outcome comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the receiver.
	 */
	private void loadPlaylist(final long maxAgeMilliSecs) {
    final Intent i = new Intent("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.action.LOAD", null, this, Audio221693_PlaylistManager.class);
    i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221693_playlist.json");
    i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    this.startService(i);
	}

	/**
	 * The playlist itself is handed over through the manager's static setter before the SAVE
	 * intent, which carries only the file name.
	 */
	private void savePlaylistFile() {
    final Intent i = new Intent("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.action.SAVE", null, this, Audio221693_PlaylistManager.class);
    i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221693_playlist.json");
    Audio221693_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(i);
	}

	/**
	 * Keeps the text in trackTitle as well, so onSaveInstanceState can store it even while the
	 * view is detached.
	 */
	private void setTrackTitle(final String title) {
		trackTitle = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	/**
	 * Looks the view up only when the cached field is null, which onStop does not reset for this
	 * view.
	 */
	private void setCurrentTime(final String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Same lazy lookup as the current time, for the total duration text.
	 */
	private void setTotalTime(final String totalTime) {

		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

    @Override
    protected void onUserLeaveHint() {
    }

  // Blinks the current time while playback is paused
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Each run flips visibility; blinkOn starts false, so the first run hides the time, the
      // second shows it, and so on, while the view exists.
      if (timeCurrentView != null) {
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Returns the display name for a RingtoneManager type and throws for any other value; callers
   * pass only the three types set up in requestRingtone.
   */
  private String getTypeName(final int type) {
    String typeName = "";
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: typeName = this.getString(R.string.ringtone); break;
      case RingtoneManager.TYPE_NOTIFICATION: typeName = this.getString(R.string.notification_sound); break;
      case RingtoneManager.TYPE_ALARM: typeName = this.getString(R.string.alarm_sound); break;
      default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * Requires mounted external storage, a playlist and a valid position. Live streams are refused,
   * a ringtone is refused without phone service, and otherwise SetRingtoneService gets the item,
   * the playlist folder and the type.
   */
  private void setAsSound(final int position, final int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem trackInfo = null;
        if (playlist.isValidIndex(position)) {
          trackInfo = playlist.getItem(position);
        }
        if (trackInfo != null) {
          if (trackInfo.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
          }
        else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else {
          final Intent si = new Intent(this, SetRingtoneService.class);
          si.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", trackInfo);
          si.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          si.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
          this.startService(si);
        }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		// Runs on every showDialog, so dialog contents are refreshed each time even though the
		// dialog object is reused.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
        // Info fields are written into the view only while the dialog is meant to be shown and its
        // view was inflated by onCreateDialog.
        if (this.showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              // An empty title shows the track_has_no_title text instead of a blank line.
              if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                titleText.setText(trackInfoTitle);
              }
              else {
                titleText.setText(getString(R.string.track_has_no_title));
              }
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together when the text is
            // non-empty and hidden together otherwise; album, year, status and description below
            // follow the same rule.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            }
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // The saved scroll offset is applied in a posted runnable, after the new text
                  // has been laid out, so the offset is not clamped against the old content.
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
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
              }
            }
          }
        }
			}
      break;

			// Preparing the progress dialog is what starts the fetch for pendingItem; each result
			// arrives in showTrackInfo, which removes this dialog.
			case DIALOG_TRACK_INFO_PROGRESS: {
				final AudioItem pending = this.pendingItem;
				if (pending != null) {
					if (pending.type.isLiveStream()) {
						// A live stream is fetched again only when its URI is not the last one
						// that returned nothing; otherwise empty info is shown straight away.
						if (isNewHtml(pending.uri)) {
							pendingItem = pending;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                 @Override
                 public void onTrackInfo(final TrackMetadata data) {
									metadataTask = null;
									pendingItem = null;
									Audio221693.this.showTrackInfo(pending, data);
								}
							};
							// The task is kept in metadataTask before it starts, so cancelling the
							// progress dialog can stop it.
							final MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
							metadataTask = fetchTask;
							fetchTask.execute(new String[]{pending.uri});
						}
						else {
							showTrackInfo(pending, TrackMetadata.empty());
						}
          }
					else {
						pendingItem = pending;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackMetadata data) {
								metadataTask = null;
								pendingItem = null;
								Audio221693.this.showTrackInfo(pending, data);
							}
						};
						// Asset tracks are opened by path inside the playlist folder; with folder
						// "audio" and URI "a.mp3" the path is "audio/a.mp3". A failed open clears
						// the fetch state, removes the progress dialog and shows an error toast.
						if (pending.isAsset()) {
							final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							metadataTask = assetTask;
							try {
								final String fromUri = pending.uri;
								final String audioFolder = playlist != null ? playlist.folder : null;
								String path = fromUri;
								if ((audioFolder != null) && !"".equals(audioFolder)) {
									path = audioFolder + "/" + path;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException ioex) {
								ioex.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								final Handler handler = this.handler;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											Toast.makeText(Audio221693.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
            }
						else {
							// Any other non-stream item is read by a file task given the item URI.
							final FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
							metadataTask = fileTask;
							fileTask.execute(new String[]{pending.uri});
						}
					}
				}
				else {
					// Without a pending item, for example after recreation, the progress dialog is
					// removed and an error toast shown.
					final Handler handler = this.handler;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								Toast.makeText(Audio221693.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				d = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
              // Dismissing the info dialog by its button or by cancelling clears showingTrackInfo,
              // so it is not reopened after recreation.
              showingTrackInfo = false;
						}
					}).a(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
              showingTrackInfo = false;
						}
					}).b();
			}
      break;
			case DIALOG_TRACK_INFO_PROGRESS:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			d = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// request builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			break;
			default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	/**
	 * Starts the spinning refresh item if the menu exists; otherwise records the request so
	 * onCreateOptionsMenu starts it.
	 */
	void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.g.b(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady =true;
		}
  }

  /**
   * Stops the animation if the item exists and always clears any deferred start.
   */
  void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.g.a(refreshItem);
    }
    startProgressWhenReady = false;
  }

	/**
	 * Gives the manager a playlist carrying only name, source, modes and owner class, plus the
	 * resource ids of the track arrays. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED, which stops the animation started here.
	 */
	private void expandPlaylist() {
    final Intent i = new Intent("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221693_PlaylistManager.class);
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio221693/playlist_698220_495624_221693";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = this.getShuffleMode();
    builder.repeatMode = this.getRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    Audio221693_PlaylistManager.setCurrentPlaylist(builder.build());
    i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221693_track_files);
    i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221693_track_titles);
    i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221693_track_descriptions);
    i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221693_track_types);
    i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221693_playlist.json");
    i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    startRefreshAnimation();
	}

	/**
	 * True when the service is bound and holds the same list as the local one, whatever its
	 * playback state.
	 */
	private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * position saved by saveListPosition. A pending playback starts here if the service is ready.
   */
  void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221693));
      }
      else {
        PlaylistAdapter pla = (PlaylistAdapter)recyclerView.getAdapter();
        if (pla != null) {
          pla.setPlaylist(playlist);
        }
      }
      SharedPreferences sp = getPreferences(MODE_PRIVATE);
      if (sp != null) {
        final int top = sp.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(top);
        }
      }
      if (pendingPlayback && (playlist != null) && (audioService != null)) {
        final boolean isThis = playlist.isSameAs(audioService.getPlaylist());
        // Track 0 starts only when the service is stopped, or paused on a different list; a paused
        // track of this list is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !isThis)) {
          playTrack(0);
        }
        pendingPlayback = false;
      }
    }
  }

  /**
   * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is shown
   * again.
   */
  private void showToast(final String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * Returns the saved preference, defaulting to SEQUENTIAL, which setShuffleMode writes.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences sp = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
    if (sp != null) {
      mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Returns the saved preference, defaulting to OFF, which setRepeatMode writes.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    final SharedPreferences sp = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
    if (sp != null) {
      mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Enables the seek bar only while the service holds this list. When prepared, the bar's max is
   * the duration in milliseconds and the position and total are shown; while playing,
   * progressUpdater is scheduled one second ahead.
   */
  private void setupSeekBar() {
    seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int seekPos;
          final int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // Writes the service's now-playing text only when the title view is not yet cached,
          // which playTrack and onStop arrange by clearing it.
          if (trackTitleView == null) {
            this.setTrackTitle(audioService.getNowPlayingText());
          }
          seekPos = audioService.getPosition();
          // A position of -1 is shown as 0:00 with the bar at the start.
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            this.setCurrentTime(TimeFormatter.format(seekPos));
          }
          else {
            seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }
          final int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            this.setTotalTime(TimeFormatter.format(totalTime));
          }
          else {
            this.setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Only drags by the user seek, and only while the service holds this list; the time
            // label follows the drag either way.
            if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        });
        this.updateControls(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Makes the index current, then starts the service with that index. When the service is not
   * bound it binds with the same intent, and the connection refreshes the seek bar; otherwise the
   * seek bar is refreshed here.
   */
  private void playTrack(final int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    final PlaylistAdapter rvAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is taken from the adapter, so a missing adapter or an invalid index leaves playback
    // untouched.
    final AudioItem trackInfo = rvAdapter != null ? (AudioItem)rvAdapter.getItem(trackIndex) : null;
    if (trackInfo != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached view makes the next setupSeekBar write the new track's now-playing
        // text.
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          setupSeekBar();
        }
      }
    }
  }

  /**
   * Called with a freshly loaded or expanded list. When the service holds another object of the
   * same list, the service's current track is found in the new list, first by item and then by
   * URI, and made current there.
   */
  private void syncPlaylist(final Playlist playlist) {
    if (audioService != null) {
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
          Playlist.checkConsistency();
          final Object object = this.playlist;
          if (!servicePlaylist.isEqualTo(object)) {
            // A service list that is a different playlist stops the sync here, so the service
            // keeps its list.
            if (!servicePlaylist.isSameAs(playlist)) {
              return;
            }
            int trackIndex = servicePlaylist.getCurrentIndex();
            if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
              final AudioItem trackInfo = audioService.getCurrentItem();
              if (trackInfo != null) {
                trackIndex = playlist.indexOf(trackInfo);
                if (trackIndex == -1) {
                  trackIndex = playlist.indexOfUri(trackInfo.uri);
                }
              }
              else {
                trackIndex = -1;
              }
            }
            if (playlist.isValidIndex(trackIndex)) {
              playlist.setCurrentIndex(trackIndex);
            }
          }
          // The new list takes the service's player state, and the service is then given the new
          // list object.
          playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
      }
    }
  }

	@Override
	protected void onStart() {
		// Binds the playback service with the START action and the cache service, and registers
		// the service, ringtone and playlist manager receivers once each; onStop releases all of
		// them.
		super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
      this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      cacheServiceBinding = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter prFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_LOADED");
      prFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      prFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_SAVED");
      prFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      prFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.ERROR");
      prFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.registerReceiver(this.playlistManagerReceiver, prFilter);
      }
    }
    this.setupSeekBar();
	}

  /**
   * Reschedules itself every second while the service is playing and stops as soon as it is not; a
   * position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int seekPos = audioService.getPosition();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.format(seekPos));
          }
          else {
            seekBar.setProgress(seekPos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

	@Override
  protected void onStop() {
    // An expandable list is saved unless the manager is already saving or expanding it.
    super.onStop();
    if (playlistExpandable) {
      if (!Audio221693_PlaylistManager.isSavingOrExpanding(this)) {
        this.savePlaylistFile();
      }
    }
		// Cancelling stops the cache pass so it does not keep reading the activity's fields after
		// the services are unbound.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
    // Unbinds even when the connection is still pending, then clears both flags so onStart binds
    // again.
    if (cacheServiceBound || cacheServiceBinding) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
    }
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Blinking stops with the screen and the time is left visible; onServiceConnected starts it
    // again after the next onStart rebinds while paused.
    if (blinker != null) {
      blinker.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next setupSeekBar looks them up again and rewrites the
    // title.
    trackTitleView = null;
    seekBar = null;
    this.stopRefreshAnimation();
  }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running metadata fetch is cancelled, so its callback does not post dialogs for a
		// destroyed activity.
		if (metadataTask!= null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read from the live dialog view only while the dialog is shown;
		// otherwise the key is not written and onCreate restores 0.
		super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable(PENDING_TRACK_INFO_KEY, pendingItem);
    }
    outState.putString(LAST_BAD_HTML_KEY, this.lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
    if (this.showingTrackInfo) {
      if (this.trackInfoView != null) {
        final View sv = trackInfoView.findViewById(R.id.scrollview);
        if (sv != null) {
          this.trackInfoScrollY = sv.getScrollY();
          outState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
        }
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, this.startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, trackTitle);
	}

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Storing the list position here means refreshList can restore it after any return to this
		// screen.
		this.saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
    super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu submenu = menuItem.getSubMenu();
      if (submenu != null) {
        final int selItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        menuItem = submenu.findItem(selItem);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu submenu = menuItem.getSubMenu();
      if (submenu != null) {
        int selItem = 0;
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF: selItem = R.id.repeat_mode_off; break;
          case ONE_TRACK: selItem = R.id.repeat_mode_single; break;
          case ALL_TRACKS: selItem = R.id.repeat_mode_all; break;
          default: selItem = R.id.repeat_mode_off; break;
        }
        menuItem = submenu.findItem(selItem);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
		return super.onPrepareOptionsMenu(menu);
  }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is always shown in the toolbar with the share icon when enabled, and
    // removed from the menu otherwise.
    if (shareMenuEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
		// The refresh item is kept only for expandable lists; a deferred animation request is
		// started once the item exists.
		if (this.needRefreshAction) {
		  refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		}
		else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean rval = false;
		switch (item.getItemId()) {

      case R.id.repeat_mode_all: {
        // The repeat entries need a playlist, while the shuffle entries apply to whatever lists
        // exist.
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          rval = true;
        }
      }
      break;

      case R.id.repeat_mode_single: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          rval = true;
        }
			}
			break;

      case R.id.repeat_mode_off: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          rval = true;
        }
			}
			break;

      case R.id.shuffle_mode_off: {
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      }
      break;

      case R.id.shuffle_mode_on: {
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      }
      break;

      // Refresh saves the list position first, so the list returns to the same place after
      // expanding.
      case R.id.refresh: {
        saveListPosition();
        this.expandPlaylist();
        logEvent();
        final String analyticsTitle = this.getActivityTitleForAnalytics();
				rval = true;
			}
			break;

			case R.id.share: {
				String listeningToString = "";
        // With a prepared service the text comes from its now-playing text plus a shareable URI;
        // otherwise from the local current track; failing both it names the app.
        if ((audioService != null) && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
            listeningToString = this.getString(R.string.listening_to, trackTitle);
          }
          final AudioItem nowPlaying = audioService.getCurrentItem();
          if ((nowPlaying != null) && nowPlaying.hasShareableUri()) {
            if (listeningToString.length() > 0) {
              listeningToString += " ";
            }
            listeningToString += nowPlaying.uri;
          }
        }
        else if (playlist != null) {
          final int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            listeningToString = getNowPlayingText(playlist.getCurrentItem());
          }
        }
				if (listeningToString.length() == 0) {
					listeningToString = this.getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));
				}
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToString);
				startActivity(sendIntent);
        rval = true;
      }
      break;

			case R.id.stop: {
				if (audioService != null) {
          final Intent si = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(si);
				}
				rval = true;
			}
			break;

			// Scrolls the list to the current track, or shows a toast when there is no current
			// track.
			case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			rval = true;
			break;

			default:
			break;
		}
    // Items not handled here, or handled without effect, go to the superclass.
    return rval || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, together with the playlist's player
	 * state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			final SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
      PlaylistStatus pStatus = Audio221693_PlaylistManager.getStatus(this);
      if (pStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (pStatus == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECS_IN_A_DAY);
			}
		}
	}

	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private String trackTitle;

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      // Keeps the service taken from the binder, then refreshes the seek bar before the playlist
      // handover below.
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = (AudioService)serviceBinder.serviceRef.get();
      serviceBound = true;
      setupSeekBar();
      // If the service is already paused on this playlist, the time starts blinking right away.
      if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      // When the service holds the same non-empty list, that object replaces the local one; when
      // its list is null or empty it receives the local list. A different non-empty list is left
      // in place.
      if ((playlist != null) && (audioService != null)) {
        final Playlist serviceList= audioService.getPlaylist();
        if ((serviceList != null) && (serviceList.size() != 0)) {
          if (playlist.isSameAs(serviceList)) {
            playlist = serviceList;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final PlaylistAdapter pla = (PlaylistAdapter)recyclerView.getAdapter();
            if (pla != null) {
              pla.setPlaylist(serviceList);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        if (pendingPlayback) {
          playTrack(0);
          pendingPlayback = false;
        }
      }
      // Indicators are refreshed from the saved modes once the service is known.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      // On connection the cache file is requested and a refresh pass starts, so row states match
      // the cache and the player.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.requestCacheLoad("Audio221693_cache.dat");
      cacheRefreshTask = new CacheRefreshTask();
      cacheRefreshTask.activity = Audio221693.this;
      cacheRefreshTask.execute();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      // Clears the bound flag and drops the cache loader reference.
      cacheServiceBound = false;
      cacheLoader = null;
    }
  };

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Every broadcast is ignored unless the service holds this list, so another screen's
      // playback never changes these controls.
      if (isPlayingThisPlaylist()) {
        if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
          final String state = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
          intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows the new title and the pause button, stops blinking and resets the
            // bar and time to the start.
            case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            if ((blinker != null) && (timeCurrentView != null)) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
            case Playing:
            setupSeekBar();
            updateControls(true);
            if ((blinker != null) && (timeCurrentView != null)) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
            // Paused shows the play button and starts blinking the current time.
            case Paused:
            updateControls(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
            case Stopped:
            // The seek bar may have been dropped by onStop, so it is looked up again before being
            // reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updateControls(false);
            if ((blinker != null) && (timeCurrentView != null)) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            /* Reset the now playing track text */
            if ((trackTitle != null) && !trackTitle.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
            default:
            break;
          }
          // Redraws the list so the rows reflect the new playback state.
          final RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
          if (rvAdapter != null) {
            rvAdapter.notifyDataSetChanged();
          }
        }
        else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            final int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track placeholder; a text arriving while stopped, with a
          // title other than the placeholder, is blanked.
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            nowPlayingText = getString(R.string.no_track);
          }
          else if (audioService != null) {
            if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (trackTitle != null) && !trackTitle.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
          setTrackTitle(nowPlayingText);
        }
        else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
          // An error message replaces the track title text.
          final String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
	
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Read before the playlist field is replaced: true when the service has no list or holds
        // the current one, so it should receive the new list.
        final boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio221693_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // The loaded list gets the saved modes, so changes made while it was stored are not
          // lost.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is written back at once.
          savePlaylistFile();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          setupSeekBar();
          if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as a load, except the manager already saved the expanded list, and the
        // refresh animation stops in every case.
        final boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio221693_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.ERROR".equals(action)) {
      // Only an expansion error has an effect, stopping the refresh animation; other statuses are
      // ignored.
      String statusText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
      if (statusText != null) {
        PlaylistStatus statusEnum = PlaylistStatus.valueOf(statusText);
        switch (statusEnum) {
          case ERROR_EXPANDING: stopRefreshAnimation(); break;
          default:
          }
        }
      }
    }
  }

}
