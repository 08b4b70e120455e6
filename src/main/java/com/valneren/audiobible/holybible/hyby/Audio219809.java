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
 * The PlaylistAdapter delivers row taps to onItemClick and long-press menus to
 * onCreateItemContextMenu, while every transport button registered in onCreate routes its clicks
 * to onClick.
 */
public class Audio219809 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	private static boolean enabledFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * with the "material" style.
	 */
	private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
	/**
	 * Request codes for the storage permission; the same values travel as pendingRequestCode and
	 * are switched on in requestStoragePermission and onRequestPermissionsResult to pick the
	 * RingtoneManager sound type.
	 */
	private static final int PERMISSION_REQUEST_STORAGE_FOR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_STORAGE_FOR_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult only resumes the
	 * ringtone flow for this code.
	 */
	private static final int ACTIVITY_RESULT_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids; each menu item's id holds the track index, so onContextItemSelected
	 * reads the action from getGroupId and the row from getItemId.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_CACHE = 12;
	private static final int CONTEXT_MENU_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_STREAM_NOW = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Preferences file for shuffle and repeat modes, separate from getPreferences which holds the
	 * list position and player state.
	 */
	private static final String PREFS_NAME = "com.valneren.audiobible.holybible.hyby.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys written by savePlaybackState into the activity preferences; PLAYLIST_POSITION is read
	 * back by refreshTrackList to restore the scroll position.
	 */
	private static final String PLAYLIST_POSITION = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism: the progress dialog
	 * starts the metadata fetch and the info dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeUtils.resolve, and it is passed to
	 * getAppName when building fallback share text.
	 */
	int defaultThemeColor = -1;
	private int toolbarColor;
	/**
	 * Tint for active controls; applyThemeColors, called at the end of onCreate and from
	 * onToolbarSwatchReady, replaces this initial value.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * -1 means no pending request; otherwise these hold the request code and the track index
	 * across the permission dialogs and the settings screen, and every exit path resets both to
	 * -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBindRequested stops onStart from
	 * binding a second time before the connection arrives, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Set to true before bindService in onStart, not on connection, so repeated onStart calls
	 * cannot bind twice.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Per-action switches checked both when building the context menu and when handling its
	 * selections.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When true, the first chance with a bound service and a loaded playlist starts track 0 and
	 * then clears the flag; onCreate starts it as false.
	 */
	private boolean refreshOnStart;
	/**
	 * Set when the activity hands over a retained instance for a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Which visibility the next blinker tick applies to the current-time label.
	 */
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity, so posted runnables run on its main thread; showTrackInfo relies
	 * on this to touch dialogs from task callbacks.
	 */
	private final Handler uiHandler = new Handler();
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Background cache reconciliation started on each cache-service connection and cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Non-null only while the options menu includes the refresh item, that is when refreshNeeded
	 * was true in onCreateOptionsMenu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a showRefreshMenu request that arrived before the menu existed; onCreateOptionsMenu
	 * replays it, and it survives rotation through the saved state.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; true for playlists built by expansion.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track resource arrays need expanding through the playlist manager instead of
	 * being built directly; it decides playlist saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Track info dialog contents, filled by populateTrackInfo or restored from the saved state and
	 * read by onPrepareDialog; trackInfoScrollY restores the dialog's scroll position after
	 * rotation.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Item whose info is being fetched; saved as "GettingTrackInfo" so a rotation during the fetch
	 * restarts it, and cleared when the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URI of the last live stream whose metadata came back empty; hasNewErrorHtml compares against
	 * it to skip refetching that stream.
	 */
	volatile String lastErrorHtml;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private CacheLoader trackInfoLoader;
	/**
	 * True while the info dialog is meant to be visible; cleared by its button and cancel
	 * listeners and saved across rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * The activity's playlist; after the service connects it may be replaced by the service's own
	 * instance when both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; saved as "StatusText"
	 * and compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Mirrors AudioService broadcasts into the transport bar and the track list; registered in
	 * onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another screen's playlist must not move this seek bar or title, so
			// every action is ignored unless the service plays this playlist.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
				intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws if the STATE extra is missing or is not a constant name, so
				// the service must always send it.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

				switch (state) {
					// onStop clears seekBar, so it is looked up again before resetting to zero.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						// The blinker may have left the time hidden mid-blink; stopping it and
						// forcing VISIBLE keeps the label readable.
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text,
						// which stays.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;

					case Playing:
						// updateSeekBar sets the maximum, the current position and restarts the
						// one-second progressUpdater polling.
						updateSeekBar();

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the current time flashes through the blinker runnable.
						if (blinker != null) blinker.start();
						break;

					case Preparing:
						if (audioService != null) {
							// A new track is loading, so its now-playing text replaces the old
							// title and the position is reset to 0:00.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					default:
						break;
				}

				// Rows show per-track play state, so the whole list is redrawn; recyclerView is
				// set in onCreate and not null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same unit as the service duration that updateSeekBar uses
				// as the bar's maximum.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text;
				text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track; a real text is blanked instead when the
				// service is stopped and the title is not no_track, matching the Stopped branch
				// above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);

			} else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Receives results of the playlist manager's load, expand, save and error work and installs
	 * the resulting playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed against the old playlist before it is replaced: false when there is no
				// service or the service holds a different non-null playlist, true when the
				// service has no playlist or already plays this one.
				boolean serviceUsesPlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) serviceUsesPlaylist = false;

				// Stored preferences win over whatever modes the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				// The manager publishes its result through this static accessor; a null result
				// leaves the current playlist in place.
				Playlist playlist = Audio219809_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {

					Audio219809.this.playlist = playlist;
					Audio219809.this.playlist.repeatMode = repeatMode;
					Audio219809.this.playlist.shuffleMode = playlistMode;

					// Copies the service's current index and state into the new object and hands
					// it to the service before the list is redrawn from it.
					syncPlaylistWithService(Audio219809.this.playlist);
					refreshTrackList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back out at once through savePlaylist.
					savePlaylist();

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(Audio219809.this.playlist);
						audioService.startIndex = 0;
					}

					// If the service is paused on this playlist, the time label starts blinking
					// again.
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}

			} else if ("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist was usable, so the tracks are expanded from the resource
				// arrays instead.
				expandPlaylist();

			} else if ("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same installation as PLAYLIST_LOADED, except no save here because expandPlaylist
				// already asked for SAVE_AFTER_EXPANDING; the refresh progress is then hidden.
				boolean serviceUsesPlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) serviceUsesPlaylist = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist playlist = Audio219809_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio219809.this.playlist = playlist;
					Audio219809.this.playlist.repeatMode = repeatMode;
					Audio219809.this.playlist.shuffleMode = playlistMode;

					syncPlaylistWithService(Audio219809.this.playlist);
					refreshTrackList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(Audio219809.this.playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshMenu();

			} else if ("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING has an effect, ending the refresh progress; valueOf throws
				// on a status name it does not know.
				String status = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist and the live player off the main
	 * thread, returning whether anything changed; owner must be set before execute, as
	 * cacheServiceConnection does, and fields are read from it without locking.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio219809 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;

			if (playlist != null && owner.audioCacheService != null) {
				// Both policies are read once per run so every item is judged by the same
				// settings.
				final boolean checkFileExists = CachePolicy.isStorageAvailable();
				final boolean startQueuedDownloads = CachePolicy.isAutoDownloadEnabled();

				if (audioService != null) {
					// When the service plays another playlist, playingItem is AudioItem.empty()
					// and the later block that writes the current item's state is skipped because
					// playingThis is false.
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
					AudioItem playingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();

					int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isPlayingItem = item.matches(playingItem);
							if (owner.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
								// A record marked cached but whose file is gone is reset to not
								// cached; when storage is unavailable, fileExists stays false, so
								// every cached record is reset.
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (checkFileExists) {
										fileExists = fromUri != null && fromUri.length() > 0 && owner.audioCacheService != null ?
												new File(owner.audioCacheService.getFilePath(fromUri)).exists() : false;
									}
									if (!fileExists) {
										owner.audioCacheService.setItemCached(fromUri, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, QUEUED items start downloading, except
								// live streams and items that are not downloadable.
								boolean startPending = startQueuedDownloads && state == CacheItem.CacheState.QUEUED;
								if (startPending) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri, false, false);
									}

								} else {
									// A PLAYING or STREAMING flag left on a row that is not the
									// service's current item is reset to STOPPED so only one row
									// shows as active.
									if (state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) {
										if (!playingThis || !isPlayingItem) {
											owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The current item's state is written from the service even if the
							// cache had no record for it: STREAMING or PLAYING while playing,
							// PAUSED when paused, nothing otherwise.
							if (playingThis && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file-existence check runs, since no
					// row can be marked active.
					int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (owner.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (checkFileExists) {
										fileExists = fromUri != null && fromUri.length() > 0 && owner.audioCacheService != null ?
												new File(owner.audioCacheService.getFilePath(fromUri)).exists() : false;
									}
									if (!fileExists) {
										owner.audioCacheService.setItemCached(fromUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; a cancelled run, as onStop causes, or an unchanged cache skips
		 * the redraw.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; started while paused
	 * and stopped on play, stop, prepare and onStop.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays and stops rescheduling itself when
	 * playback stops or seekBar is gone; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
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

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text wrapped in the listening_to string; for title "Intro", artist "Choir", no
	 * album and year "1999" the label is "Intro (Choir, 1999)", followed by a space and the URI
	 * when the item has a shareable URI; without a title the label is the URI alone, and a null
	 * item gives an empty label.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				label = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
				boolean hasAlbum = album != null && album.length() > 0 ? true : false;
				boolean hasYear = year != null && year.length() > 0 ? true : false;

				if (hasArtist || hasAlbum || hasYear) {
					label += " (";
					if (hasArtist) {
						label += artist;
						if (hasAlbum) label += ", " + album;
						if (hasYear) label += ", " + year;
					} else if (hasAlbum) {
						label += album;
						if (hasYear) label += ", " + year;
					} else if (hasYear) {
						label += year;
					}
					label += ")";
				}

				if (item.hasShareableUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Records the codes for the permission callback, then either asks for WRITE_EXTERNAL_STORAGE,
	 * first through a confirmation dialog when a rationale is due, or, if already granted, sets
	 * the sound at once and clears the codes.
	 */
	private void requestStoragePermission(int requestCode, int permissionCode) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = permissionCode;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored request code, so
										// onRequestPermissionsResult can pick the sound type from
										// it.
										ActivityCompat.requestPermissions(Audio219809.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPermissionCode = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// permissionCode is the track index from the context menu, and requestCode picks the
			// RingtoneManager type.
			switch (requestCode) {
				case PERMISSION_REQUEST_STORAGE_FOR_RINGTONE:
					setItemAsSound(permissionCode, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION:
					setItemAsSound(permissionCode, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_STORAGE_FOR_ALARM:
					setItemAsSound(permissionCode, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.action.LOAD", null,
				this, Audio219809_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219809_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from the item and optional stream metadata; with metadata the title
	 * becomes the item title, two line separators, then the song title, and the stats text lists
	 * status, listeners, peak, maximum and bitrate on separate lines.
	 */
	private void populateTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Compared by reference against TrackMetadata.empty(); in that case the stats text is
		// emptied, so onPrepareDialog hides its section.
		if (metadata == null || metadata == TrackMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String endOfLine = System.getProperty("line.separator");

			String metadataTitle = metadata.getSongTitle();
			if (metadataTitle.length() > 0) {
				trackInfoTitle = item.title + endOfLine + endOfLine + metadataTitle;
			} else {
				trackInfoTitle = item.title;
			}

			// Any non-zero status reads as online, zero as offline.
			String status = metadata.status != 0 ?
					getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

			trackInfoShoutcast = status + endOfLine +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endOfLine +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endOfLine +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + endOfLine +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		}

		// Artist, album and year are always blanked, so onPrepareDialog hides those sections
		// unless values are restored from saved state.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False for null or for the URI already recorded in lastErrorHtml; for example a stream at the
	 * same URI whose last fetch came back empty goes straight to the dialog without a new fetch.
	 */
	private boolean hasNewErrorHtml(String html) {
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * May be called from a task callback, so the dialog work is posted to uiHandler; the task and
	 * pending item are cleared first so a save during the handoff does not restart the fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					populateTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A live stream with no metadata is remembered so the next info request for it
					// skips the network fetch.
					if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()) {
						lastErrorHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * SEQUENTIAL, and any unexpected mode, restores the icon with the accent tint; SHUFFLE only
	 * switches the tint to primaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, persists it and shows the
	 * message if non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service shares this playlist's order, and so already holds the shuffle
				// just made, it is not shuffled a second time; with no activity playlist it is
				// always shuffled.
				if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// commit writes synchronously so getPlaylistMode sees the new value immediately.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF, or any unexpected mode, shows the plain repeat icon in the accent tint; ONE_TRACK and
	 * ALL_TRACKS use the primary tint, with a single-track icon for ONE_TRACK.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				default:
				case OFF:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the indicator, persists it for
	 * getRepeatMode and shows the message if non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Callers pass one click listener that switches on BUTTON_POSITIVE versus any other value,
	 * plus a cancel listener that clears the pending codes.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this)
				.b(message)
				.a(listener)
				.b(listener)
				.a(cancelListener)
				.b()
				.show();
	}

	/**
	 * Exactly one of the two buttons is visible; pause shows only when playing is true and the
	 * service is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playerReady = playing && isPlayingPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playerReady) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playerReady) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the first fully visible row and, when a playlist exists, its player state and current
	 * index; -1, meaning no row is fully visible, is saved as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PLAYLIST_POSITION, listIndex);

					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Empty or null messages are ignored.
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

	/**
	 * The positive button opens the system screen for modifying system settings for this package;
	 * the result returns to onActivityResult, which continues with the storage step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int permissionCode) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = permissionCode;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Names this app's package in the package: scheme URI so the
								// settings screen opens directly on its entry.
								intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
								startActivityForResult(intent, ACTIVITY_RESULT_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				});
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		return canWrite;
	}

	/**
	 * Makes the given playlist mirror the service's position and state, then hands it to the
	 * service; it returns early without touching the service when the service holds a playlist
	 * that is neither equal to the activity's field nor the same as the argument.
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkConsistency();

				if (!audioServicePlaylist.isEqualTo(Audio219809.this.playlist)) {
					// The service holds an unrelated playlist, so leave it alone.
					if (!audioServicePlaylist.isSameAs(playlist)) {
						return;
					}

					// The service's own index is trusted only if it points at the item the service
					// reports as current; for example if its index is 3 but item 3 differs, the
					// item is searched in the new playlist by identity, then by URI, and -1 means
					// not found.
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
							!AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
					}
					// An index of -1 or out of range leaves the playlist's current index
					// unchanged.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the state lets the rows show the live play state of the current track.
				playlist.playerState = audioService.getState();
			}

			// The service gets the playlist whenever it is bound, even when it had none, and
			// startIndex is reset.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Moves the playlist's current index, then starts the service on that track with autoplay off;
	 * the item comes from the adapter, so recyclerView must exist and hold a PlaylistAdapter.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar set the new track's now-playing
			// text.
			trackTitleView = null;

			// If not yet bound, the same play intent also binds; otherwise the bar refreshes at
			// once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		// After the settings screen, the ringtone flow continues to the storage step only if
		// writing is now allowed; otherwise the pending request is dropped.
		if (requestCode == ACTIVITY_RESULT_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
					requestStoragePermission(pendingRequestCode, pendingPermissionCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grant array counts as denial; for each request code, including ones passed to
	 * super, the pending codes are cleared at the end.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the stored track index, since the permission result carries none.
					setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_STORAGE_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * True only when both a service and a playlist exist and the service's playlist is the same as
	 * this one.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSameAs(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Returns true when no TelephonyManager is available or the device reports any phone type
	 * other than PHONE_TYPE_NONE; it gates the ringtone option.
	 */
	private boolean isPhoneIdle() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requires mounted external storage, a playlist and a valid trackIndex; live streams are
	 * refused for every sound type, ringtones are refused when isPhoneIdle is false, and otherwise
	 * SetRingtoneService gets the item, folder and type.
	 */
	private void setItemAsSound(int trackIndex, int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		boolean usingExternalStorage = "mounted".equals(Environment.getExternalStorageState());
		if (usingExternalStorage) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio219809_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A background of -1 leaves the controls background alone; the primary color is always passed
	 * on, where -1 selects the theme text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	/**
	 * Picks primaryColor from the argument or, for -1, from the toolbar theme's text color,
	 * derives accentColor as that theme's inactive variant, and tints all transport controls:
	 * buttons and times in primary, shuffle and repeat in accent.
	 */
	private void applyThemeColors(int themePrimaryColor) {
		if (themePrimaryColor == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			primaryColor = themePrimaryColor;
		}

		// Without a toolbar theme, accent equals primary.
		accentColor = primaryColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches transport buttons; play starts the playlist's current index, or 0 with no
	 * playlist, while pause and stop need a bound service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}

			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist, where
				// audioService is known to be non-null; otherwise they just move the local index
				// and redraw, and the error toast appears only when there is no playlist.
				boolean handled = false;
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
					handled = true;
				} else if (playlist != null) {
					playlist.previous();
					handled = true;

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				if (!handled) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				boolean handled = false;
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
					handled = true;
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					handled = true;

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				if (!handled) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes as stored in preferences.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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

	/**
	 * Takes the service from the binder's serviceRef, then aligns playlists: an empty service
	 * receives this playlist, while a service already holding the same playlist keeps it and the
	 * activity switches to that instance.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(audioServicePlaylist)) {
						// Sharing one object keeps the current index and player state consistent
						// between the list and the service.
						playlist = audioServicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
					}
				}
				// A pending start-on-open plays track 0 once the service is available.
				if (refreshOnStart) {
					playTrack(0);
					refreshOnStart = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Each connection asks the cache service to load its data file and starts a fresh
	 * CacheSyncTask bound to this activity.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.requestCacheLoad("Audio219809_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio219809.this;
			cacheSyncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * The item id is the track index and the group id the action; every known group reports
	 * handled even when its feature flag is off, and unknown groups or index -1 fall through to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Write-settings permission is checked first, then the storage permission, and
				// setItemAsSound runs last with the stored track index.
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_STORAGE_FOR_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_FOR_RINGTONE, index);
						}
					}
					handled = true;
					break;

				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_FOR_NOTIFICATION, index);
						}
					}
					handled = true;
					break;

				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_STORAGE_FOR_ALARM, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_FOR_ALARM, index);
						}
					}
					handled = true;
					break;

				// Shares buildTrackLabel text through an ACTION_SEND chooser; a missing item or
				// playlist shows an error toast instead.
				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String trackParts = buildTrackLabel(selectedItem);
								if (trackParts.length() == 0) {
									trackParts = getString(R.string.listening_to,
											ThemeUtils.getAppName(this, defaultThemeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackParts);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;

				// DOWNLOAD and CACHE differ only in the last flag passed to download() and the
				// AUTOPLAY extra of the fallback intent; when the cache service is not bound, it
				// is started with an intent instead.
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;

				case CONTEXT_MENU_CACHE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case CONTEXT_MENU_DELETE_FROM_CACHE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.uri);
							} else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// Cancelling needs the bound cache service; there is no intent fallback.
				case CONTEXT_MENU_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					handled = true;
					break;

				case CONTEXT_MENU_PLAY_NOW:
					playTrack(index);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;

				case CONTEXT_MENU_STREAM_NOW:
					playTrack(index);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;

				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing.
				case CONTEXT_MENU_PAUSE:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					handled = true;
					break;

				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					handled = true;
					break;

				// For the current track, the service seeks to 0 and the cached position is reset;
				// for other rows only the cached position is reset, which needs the cache service.
				case CONTEXT_MENU_REWIND:
					if (audioService != null && playlist != null) {
						boolean handledRewind = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
							}

							handledRewind = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
							handledRewind = true;
						}
						if (handledRewind) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// matching fetch task.
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();

							pendingTrackItem = selectedItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					handled = true;
					break;

				default:
					break;
			}
		}

		return handled ? true : super.onContextItemSelected(item);
	}

	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneIdle()) {
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved dialog and refresh state,
	 * then obtains the playlist: directly from resources, from the manager's load, or by waiting
	 * for a manager already at work.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio219809_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) musicControlsStub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; later code uses recyclerView without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultThemeColor == -1) {
			defaultThemeColor = ThemeUtils.resolve(this);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is being restored when a fetch was pending or the dialog was showing.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnStart = false;
		// If the manager is already loading or expanding, as after a rotation, no new request is
		// made and its broadcast will deliver the playlist.
		if (!Audio219809_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decided from the track type and file arrays; expandable playlists go through the
			// manager, others are built right here.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio219809_track_types, R.array.Audio219809_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A saved playlist up to one day old is reused unless track info is being restored.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				loadPlaylistFile(maxAge);
			} else {
				// Uses the same playlist name as expandPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio219809/playlist_698220_495624_219809";
				builder = builder.addTracks(
						this,
						R.array.Audio219809_track_files,
						R.array.Audio219809_track_titles,
						R.array.Audio219809_track_descriptions,
						R.array.Audio219809_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			// With saved state these flags came from the bundle; on a fresh start they are
			// computed from the arrays.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio219809_track_types, R.array.Audio219809_track_files);
			}
			if (Audio219809_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(Audio219809.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors use the toolbar theme's text color until a swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two track-info dialogs; the info dialog's inflated view is kept in trackInfoView
	 * so onPrepareDialog can fill it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and forgets the pending
						// item; without a running task it does nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this)
						.a()
						.a(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.a(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						})
						.b();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs before every showDialog: the info dialog gets its fields filled and empty sections
	 * hidden, while the progress dialog starts the fetch matching the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String titleValue = trackInfoTitle;
						// An empty title shows the track_has_no_title string.
						if (titleValue != null && titleValue.length() > 0) {
							title.setText(titleValue);
						} else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					View sectionArtistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View sectionArtistBar = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String artistValue = trackInfoArtist;
					// Each section's heading, divider and text are shown only when its value is
					// non-empty, and hidden together otherwise.
					if (artistValue != null && artistValue.length() > 0) {
						if (sectionArtistLabel != null) sectionArtistLabel.setVisibility(View.VISIBLE);
						if (sectionArtistBar != null) sectionArtistBar.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(artistValue);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionArtistLabel != null) sectionArtistLabel.setVisibility(View.GONE);
						if (sectionArtistBar != null) sectionArtistBar.setVisibility(View.GONE);
						if (artist != null) artist.setVisibility(View.GONE);
					}

					View sectionAlbumLabel = trackInfoView.findViewById(R.id.album_heading);
					View sectionAlbumBar = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					String albumValue = trackInfoAlbum;
					if (albumValue != null && albumValue.length() > 0) {
						if (sectionAlbumLabel != null) sectionAlbumLabel.setVisibility(View.VISIBLE);
						if (sectionAlbumBar != null) sectionAlbumBar.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(albumValue);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionAlbumLabel != null) sectionAlbumLabel.setVisibility(View.GONE);
						if (sectionAlbumBar != null) sectionAlbumBar.setVisibility(View.GONE);
						if (album != null) album.setVisibility(View.GONE);
					}

					View sectionYearLabel = trackInfoView.findViewById(R.id.year_heading);
					View sectionYearBar = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					String yearValue = trackInfoYear;
					if (yearValue != null && yearValue.length() > 0) {
						if (sectionYearLabel != null) sectionYearLabel.setVisibility(View.VISIBLE);
						if (sectionYearBar != null) sectionYearBar.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(yearValue);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionYearLabel != null) sectionYearLabel.setVisibility(View.GONE);
						if (sectionYearBar != null) sectionYearBar.setVisibility(View.GONE);
						if (year != null) year.setVisibility(View.GONE);
					}

					View sectionShoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View sectionShoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					String shoutcastValue = trackInfoShoutcast;
					if (shoutcastValue != null && shoutcastValue.length() > 0) {
						if (sectionShoutcastLabel != null) sectionShoutcastLabel.setVisibility(View.VISIBLE);
						if (sectionShoutcastBar != null) sectionShoutcastBar.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(shoutcastValue);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionShoutcastLabel != null) sectionShoutcastLabel.setVisibility(View.GONE);
						if (sectionShoutcastBar != null) sectionShoutcastBar.setVisibility(View.GONE);
						if (shoutcast != null) shoutcast.setVisibility(View.GONE);
					}

					View sectionDescriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View sectionDescriptionBar = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					String descriptionValue = trackInfoDescription;
					if (descriptionValue != null && descriptionValue.length() > 0) {
						if (sectionDescriptionLabel != null) sectionDescriptionLabel.setVisibility(View.VISIBLE);
						if (sectionDescriptionBar != null) sectionDescriptionBar.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(descriptionValue);
							description.setVisibility(View.VISIBLE);
							// Posted so the scroll is applied after the dialog lays out, restoring
							// the position saved in onSaveInstanceState.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (sectionDescriptionLabel != null) sectionDescriptionLabel.setVisibility(View.GONE);
						if (sectionDescriptionBar != null) sectionDescriptionBar.setVisibility(View.GONE);
						if (description != null) description.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem currentTrackItem = pendingTrackItem;
			if (currentTrackItem != null) {
				// Live streams fetch stream metadata unless lastErrorHtml matches, in which case
				// the dialog opens with empty metadata.
				if (currentTrackItem.type.isLiveStream()) {
					if (hasNewErrorHtml(currentTrackItem.uri)) {
						pendingTrackItem = currentTrackItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(currentTrackItem, metadata);
							}
						};
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{currentTrackItem.uri});
					} else {
						showTrackInfo(currentTrackItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = currentTrackItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(currentTrackItem, metadata);
						}
					};
					// Bundled assets are read through an asset file descriptor, other tracks
					// through their URI; both tasks report to showTrackInfo.
					if (currentTrackItem.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTrackInfoTask;
						try {
							String nameOnly = currentTrackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// With folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3";
							// a null or empty folder uses "a.mp3" alone.
							boolean isEmpty = folder == null || "".equals(folder);
							assetTrackInfoTask.execute(new AssetFileDescriptor[]{
									getAssets().openFd(isEmpty ? nameOnly : folder + "/" + nameOnly)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public final void run() {
										showTrackInfo(currentTrackItem, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(callback);
						trackInfoTask = fileTrackInfoTask;
						fileTrackInfoTask.execute(new String[]{currentTrackItem.uri});
					}
				}

			} else {
				// No pending item, for example after rotation once the fetch had finished, means
				// the progress dialog is removed on the next loop turn.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public final void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and player state are saved on every pause so refreshTrackList can restore
	 * them.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For expandable playlists, returning to the screen refreshes the ad and picks up the
	 * manager's last status: EXPANDED expands again, SAVED loads the file if under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio219809_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any metadata fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Looks the seek bar up again on every call because onStop clears it; it is enabled only while
	 * the service plays this playlist and filled with duration, position and total time once the
	 * service is prepared.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Only when trackTitleView is null, as after playTrack or onStop, is the
					// now-playing text pushed to the title.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					int audioServicePosition = audioService.getPosition();
					if (audioServicePosition != -1) {
						seekBar.setProgress(audioServicePosition);
						setCurrentTime(TimeFormatter.format(audioServicePosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					// Restarts the one-second progressUpdater loop while playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; the time label follows
						// the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing so the saved state still carries the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The label is found lazily and cached; onStop does not clear this one.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
	 * position, and starts track 0 for a pending start-on-open if the service is stopped or paused
	 * on another playlist.
	 */
	void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio219809));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PLAYLIST_POSITION, 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			if (refreshOnStart && playlist != null && audioService != null) {
				boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingSame)) {
					playTrack(0);
				}
				refreshOnStart = false;
			}
		}
	}

	/**
	 * The stored preference wins, defaulting to OFF; the playlist, then the service, is consulted
	 * only when prefs is null. valueOf throws for an unknown stored name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(
							REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Same rules as getRepeatMode with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString(
							PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
	 * this screen passes only those three.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys match the reads in onCreate; the dialog scroll position is read from the live view only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Binds the audio service with the START action unless a bind is already pending, binds the
	 * cache service, registers the three receivers and refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound) {
			cacheServiceBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Listens for every action AudioServiceReceiver handles, including TRACK_CHANGED,
			// which it currently ignores.
			IntentFilter audioServiceFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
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
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache sync, unbinds both services, unregisters receivers and clears cached views so onStart
	 * finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio219809_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// Unbinds even when the bind was only requested, because bindService has already
		// registered the connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Blinking stops with the screen and the time is left visible; onServiceConnected starts
		// it again after the next onStart rebinds while paused.
		if (blinker != null) blinker.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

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

		trackTitleView = null;
		seekBar = null;

		hideRefreshMenu();
	}

	/**
	 * Places an empty playlist with the stored modes as the manager's current playlist, then asks
	 * the manager to fill it from the resource arrays and save it to JSON; PLAYLIST_EXPANDED
	 * follows and the refresh progress shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio219809_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio219809/playlist_698220_495624_219809";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio219809_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219809_track_files);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219809_track_titles);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219809_track_descriptions);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219809_track_types);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219809_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshMenu();
	}

	/**
	 * The playlist is handed over through the manager's static setter, while the SAVE intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.action.SAVE", null,
				this, Audio219809_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219809_playlist.json");
		Audio219809_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * If the refresh item does not exist yet, progressPending remembers the request so
	 * onCreateOptionsMenu can apply it.
	 */
	void showRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending so a later menu rebuild does not show stale progress.
	 */
	void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		progressPending = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Keeps the share item always in the action bar when enabled, and keeps the refresh item only
	 * for expandable playlists, replaying any pending progress request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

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

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) showRefreshMenu();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode mode = getPlaylistMode();
				MenuItem selectedItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedItem = subMenu.findItem(id);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share text comes from the service's now-playing text and shareable URI when prepared, else
	 * from the playlist's current item, else names the app; shuffle cases leave handled false, so
	 * super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				handled = true;
				String contentMessage = "";
				// A now-playing text equal to no_track is left out, though the URI may still be
				// appended.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						contentMessage = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (contentMessage.length() > 0) contentMessage += " ";
						contentMessage += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					contentMessage = buildTrackLabel(playlist.getCurrentItem());
				}
				if (contentMessage.length() == 0) {
					contentMessage = getString(R.string.listening_to,
							ThemeUtils.getAppName(this, defaultThemeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, contentMessage);
				startActivity(sendIntent);
				break;

			case R.id.stop:
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

			// The scroll position is saved before expanding so refreshTrackList can return to it
			// after the new list arrives.
			case R.id.refresh:
				handled = true;

				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				handled = true;
				// A current index of -1 shows the no_current_track toast instead of scrolling.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			default:
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

}
