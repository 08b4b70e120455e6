/*
 * Drives an audio player screen: a RecyclerView of tracks from a Playlist, music controls (play,
 * pause, previous, next, shuffle, repeat, seek bar) and per-track context actions such as setting
 * a ringtone, sharing, downloading and showing track info. Playback runs in AudioService and cache
 * state lives in AudioCacheService; both are bound in onStart and unbound in onStop. Playlists are
 * either built from resource arrays in onCreate or loaded and expanded by
 * Audio221684_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. Most controls first ask isPlayingCurrentPlaylist, so they drive the service only when
 * its playlist is the same as this activity's, and otherwise just move the local selection.
 * Numbered dialogs (2 for track info, 3 for fetch progress) and pending request codes 1 to 3 with
 * a track index carry the track-info and ringtone flows across asynchronous steps.
 */
package com.valneren.audiobible.holybible.hyby;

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
 * @see android.app.Activity
 */
public class Audio221684 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sRefreshEnabled = true;

	/**
	 * Shared by every instance of this activity; isParentReachable delegates to it with the
	 * "material" key.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeUtils.resolve, and the share
	 * fallbacks pass it to ThemeUtils.getAppName.
	 */
	int themeId = -1;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved under "StatusText" and compared with the no_track string when playback stops.
	 */
	private String statusText;

	// Background color of the music controls
	private int toolbarColor;

	// Need handler for callbacks to the UI thread
	private final Handler mainHandler = new Handler();

	/**
	 * Null until the audio binding connects, and set back to null in onDestroy; nearly every
	 * method checks it before use, since a disconnect only clears serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Null until the cache binding connects; download and delete actions fall back to
	 * started-service intents while it is null, and cancel and reset skip their cache work.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True from the moment showTrackInfo decides to show dialog 2 until that dialog's click or
	 * cancel listener fires; saved with the instance so onCreate knows track info was on screen.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info ScrollView, captured in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new result.
	 */
	int trackInfoScrollY;
	/**
	 * Request code waiting on a permission step (1 ringtone, 2 notification, 3 alarm), with -1
	 * meaning none. It and pendingItemIndex survive the rationale dialog, the settings screen and
	 * the permission result, and every exit from those flows resets both to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position the pending request applies to, or -1 when nothing is pending.
	 */
	private int pendingItemIndex = -1;
	/**
	 * The six trackInfo strings are filled by fillTrackInfo or TrackInfoListener and read by
	 * onPrepareDialog, where a null or empty value hides that section of dialog 2.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with a live stream's URI by isNewBadHtml; when the two are equal the metadata fetch
	 * is skipped and empty metadata is shown. Being volatile, a write from any thread is seen by
	 * later reads on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * onCreate looks it up without a null check and many handlers call getAdapter on it directly,
	 * so the layout must contain R.id.recycler.
	 */
	protected RecyclerView trackRecycler;
	/**
	 * The activity's own list. PlaylistManagerReceiver replaces it wholesale, and
	 * onServiceConnected may swap it for the service's instance so both sides then share one
	 * object.
	 */
	private Playlist playlist;
	/**
	 * Started each time the cache binding connects and cancelled in onStop; it reads this
	 * activity's playlist and both service fields from a background thread.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheLoader playbackHelper;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Inflated once by onCreateDialog(2) and searched by onPrepareDialog and onSaveInstanceState;
	 * null until the info dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * These view fields are looked up lazily on first use. onStop drops seekBar and trackTitleView
	 * so the next lookup finds the current views, and playTrackAt drops trackTitleView so
	 * updateSeekBar fetches the new now-playing text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast reused by showToast, so a rapid series of mode messages replaces the visible text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint for active controls and text; secondaryColor tints the inactive shuffle and repeat
	 * indicators. Both start as a mostly opaque white and are recomputed by applyToolbarColors.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called. Checking both in onStart and onStop avoids binding twice
	 * before the connection arrives and still unbinds a request that never connected.
	 */
	private boolean serviceBound = false;
	/**
	 * Item whose info is being fetched. onPrepareDialog(3) starts a task for it, or posts the
	 * error runnable when it is null. It is parcelled on save and restored in onCreate.
	 */
	AudioItem gettingTrackInfo;
	private boolean serviceBindRequested = false;
	/**
	 * All five menu flags start true and nothing in this class changes them;
	 * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu read them.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Visibility the blink runnable applies on its next tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Refresh action item, or null before the options menu exists or when refresh was removed from
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for while refreshMenuItem is null; onCreateOptionsMenu
	 * replays the request once the item exists. The flag is saved as
	 * "StartProgressWhenActionReady" across recreation.
	 */
	private boolean refreshSpinnerActive;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable and
	 * saved with the instance.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that the track resources need the playlist manager;
	 * it governs loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or setupTrackList starts track 0 and clears the flag;
	 * onCreate sets it false.
	 */
	private boolean pendingRefresh;
	// Toggles the visibility of the current time while the blinker runs
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkOn picks the state for this tick and is then inverted, so the current time
				// is visible on every other tick.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	// Keeps the seek bar and current time in step with the audio service while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position; the bar is then given -1,
					// which ProgressBar clamps to its minimum, and the text reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable reschedules itself once a second only while playing, so pausing
					// or stopping ends the loop and updateSeekBar has to post it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio221684.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Running fetch behind dialog 3; cancelled when that dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Null whenever not registered. onStart registers a new receiver only when the field is null,
	 * and onStop unregisters and nulls it, which keeps each registration paired with one
	 * unregistration; the other two receivers follow the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Also used to save and restore the top visible row through the "listIndex" preference.
	 */
	protected LinearLayoutManager trackLayoutManager;

	//
	// ServiceConnection
	//
	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through serviceRef; the casts throw
			// ClassCastException if the binder is of another type.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// The seek bar is brought up to date first, so a reconnect during playback shows the
			// right position and restarts the update loop.
			updateSeekBar();
			// A paused service that is playing this list resumes the blinking that onStop stopped.
			if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinker();
			}

			// If we have a playlist, and there is an audio service, and the audio
			// service doesn't have a playlist, then put this activity's playlist in
			// the audio service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist takes this one at start index 0 without
				// autoplay, so connecting never starts sound by itself. When both are the same
				// playlist the activity instead adopts the service's object and repoints the
				// adapter at it; a different playlist already in the service is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use the audio service's playlist
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter a = (PlaylistAdapter)trackRecycler.getAdapter();
					if (a != null) {
						a.setPlaylist(servicePlaylist);
					}
				}
				// pendingRefresh asks for track 0 to start once the service exists; it is cleared
				// so it fires only once.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Shuffle and repeat indicators are redrawn from the persisted modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};
	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cache data file is requested first, then CacheSyncTask reconciles every playlist
			// row against the cache in the background and redraws the list if anything changed.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCacheLoad("Audio221684_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio221684.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			playbackHelper = null;
		}

	};
	/**
	 * Set from bindService's return in onStart and again on connection; onStop unbinds only when
	 * it is true.
	 */
	private boolean cacheBound;

	/**
	 * Builds the share text for a track.
	 */
	private String describeTrack(AudioItem item) {
		// Output is the title, then a parenthesised list of whichever of artist, album and year
		// are non-empty, then the URI when shareable, all placed into the listening_to string. For
		// title "Psalm 1", artist "Reader", no album and year "2001" the description is "Psalm 1
		// (Reader, 2001)". Without a title it is the URI alone, or empty.
		String description;
		if (item != null) {
			description = item.title;
			if (description != null && description.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String s = description + " (";
					if (hasArtist) {
						s = s + artist;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasAlbum) {
						s = s + album;
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasYear) {
						s = s + year;
					}
					description = s + ")";
				}
				// The URI is added only when the item reports it as shareable, separated from the
				// text by one space.
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				} else {
					description = "";
				}
			}
		} else {
			// A null item still goes through listening_to with an empty argument, so the result is
			// the bare template rather than an empty string.
			description = "";
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Records the request first, because the dialog callbacks and onRequestPermissionsResult read
	 * the pending fields back. With WRITE_EXTERNAL_STORAGE already granted it acts at once and
	 * clears the pending state; otherwise it shows the rationale dialog when the system suggests
	 * one, or asks directly, and onRequestPermissionsResult finishes the job.
	 */
	private void requestTrackPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Only the positive button goes on to the system request, reusing
								// pendingRequestCode; the negative button, any other button and
								// cancel reset both pending fields so a later result cannot act on
								// a stale row.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio221684.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Codes other than 1 to 3 do nothing, but the pending state is still cleared.
			switch (requestCode) {
				case 1:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to LOAD "Audio221684_playlist.json", passing maxAge in
	 * milliseconds; callers pass 86,400,000 (24 × 60 × 60 × 1000, one day) or 0. The outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers an
	 * expansion.
	 */
	private void enqueuePlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.action.LOAD", null,
				this, Audio221684_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
				"Audio221684_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog 2 fields for a live stream. The metadata check compares references, so only
	 * null or the exact object returned by TrackMetadata.empty() takes the plain branch. With a
	 * song title the dialog title becomes the item title, two line separators (one blank line),
	 * then the song. Artist, album and year are always blanked here.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero status reads as online; listeners, peak, maximum and bitrate each take
			// one line after it.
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
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called with a finished fetch result, or with empty metadata for an unchanged stream. It
	 * clears the task fields at once, then posts to mainHandler so that removing progress dialog 3
	 * and showing dialog 2 run on the thread that created the activity, whichever thread calls it.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					// A new result always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Only SHUFFLE takes the active primary tint and keeps the current drawable; SEQUENTIAL and
	 * any other value reset the icon and use the inactive secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, redraws the indicator,
	 * persists the enum name under "PLAYLIST_MODE" for getShuffleMode, then toasts any non-empty
	 * message. Switching to SHUFFLE reorders the activity list right away.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only when hasSameOrder says it differs from the
			// activity list, or when there is no activity list, so a list already in the same
			// order is not shuffled again.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// commit writes synchronously, so the next getShuffleMode call already sees the
				// new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS take the active primary
	 * tint, while OFF and any other value take the inactive secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Mirrors setPlaylistMode for repeat: service, activity playlist, indicator, then the
	 * "REPEAT_MODE" preference read by getRepeatMode, then an optional toast. Nothing is
	 * reordered.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Callers pass one click listener that tells buttons apart by its which argument, plus a
	 * cancel listener; both reset the pending request when the user declines.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
	}

	/**
	 * The pause button shows only while playing this activity's playlist; in every other case the
	 * play button shows, so once both are found exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the URI is null or empty; otherwise the cache
	 * service maps the URI to a path and the file's presence decides.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null string other than lastBadHtml; null gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then explains why settings access is needed. The positive button
	 * opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
	 * onActivityResult resumes through requestTrackPermission if access was granted; every other
	 * exit clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Points the audio service at the given playlist, carrying over its current track.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// With no service or no new list nothing happens, and a service without a playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Both callers have already pointed playlist at newPlaylist, so this compares the
				// service list with the new one. If they differ and are not even the same
				// playlist, the service keeps its own list and the method returns. If they are the
				// same playlist, the current track is carried over: the service's index is kept
				// while it still points at the playing item, otherwise that item is looked up
				// exactly and then by URI, so a track playing at 3 that now sits at 5 makes 5
				// current.
				if (!servicePlaylist.isEqualTo((Object)playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int i = servicePlaylist.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							// First look for a perfect match
							i = newPlaylist.indexOf(currentAudioItem);
							if (i == -1) {
								// Next look for an approximate match
								i = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							i = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// alone.
					if (newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				// The player state is copied even when the lists were equal, so the rows show
				// whether the service is playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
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
	 * Passing -1 (the same int as 0xffffffff, which onCreate uses) takes the primary colour from
	 * the toolbar theme's text colour, keeping the previous value if no toolbar theme is set; any
	 * other value is used as is. secondaryColor starts equal to primaryColor and becomes the
	 * theme's inactive variant when a toolbar theme exists. Shuffle and repeat get the secondary
	 * tint here and are retinted later by their update methods.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony for ringtones; each failure shows a long toast. On success SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type, and reports back with a
	 * RINGTONE_SET or ERROR broadcast.
	 */
	private void setItemAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks position as current even when nothing can play, so a later play button starts there.
	 * When the adapter has an item at that row and the service is known, the service is given this
	 * playlist without autoplay and a play intent carrying TRACK_INDEX is started.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar fetch the new now-playing text.
			trackTitleView = null;
			// Before the connection arrives the same play intent is used to bind; once bound, the
			// seek bar is refreshed directly.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns the analytics event key
	 */
	private static String getEventKey() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types used by this class to display names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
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
	 * Sets statusText before touching the view, so the text is kept and saved even if the title
	 * view is not found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the manager's current playlist to an empty template carrying the name, source,
	 * persisted modes and owner class before sending the EXPAND intent with the four track
	 * resource arrays and the JSON filename, asking for a save afterwards. The spinner started at
	 * the end stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void enqueueExpandPlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio221684_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio221684/playlist_698220_495624_221684";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio221684_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio221684_track_files);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio221684_track_titles);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio221684_track_descriptions);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio221684_track_types);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
				"Audio221684_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards only points it at the current playlist,
	 * then scrolls to the row saved under "listIndex", 0 by default.
	 */
	void setupTrackList() {
		if (trackRecycler != null) {
			if (trackRecycler.getAdapter() == null) {
				trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio221684));
			} else {
				PlaylistAdapter a = (PlaylistAdapter)trackRecycler.getAdapter();
				if (a != null) {
					a.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (trackLayoutManager != null) {
					trackLayoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh starts track 0 when the service is stopped, or when it is paused
			// on a different playlist; && binds tighter than ||, so a stopped service always
			// qualifies.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * When the preferences exist the stored name, defaulting to OFF, decides, and since valueOf
	 * never returns null the fallbacks are skipped; an unknown stored name makes valueOf throw
	 * IllegalArgumentException. The playlist, service and OFF fallbacks apply only without
	 * preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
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
	 * Saves the first completely visible row, using 0 when the layout manager returns -1, plus the
	 * player state name and current index. These go to this activity's own preferences, not the
	 * shared "AudioActivity" file that holds the modes. Nothing is saved without a layout manager.
	 */
	private void savePlaybackPosition() {
		if (trackLayoutManager != null) {
			int firstVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * The test most controls use: true only when both sides exist and the service's playlist
	 * isSameAs this activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the app is treated as allowed to write system settings.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Needs the current-time view to have been looked up already; the time is made visible as
	 * blinking begins.
	 */
	private void startBlinker() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none. The
	 * result hides the ringtone menu entry and blocks ringtone requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	void startRefreshSpinner() {
		// When the refresh item exists the call is made on it now and refreshSpinnerActive is
		// cleared; otherwise the flag keeps the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			refreshSpinnerActive = false;
		} else {
			// Start it once the menu item exists
			refreshSpinnerActive = true;
		}
	}

	/**
	 * Clears any pending start whether or not the item exists.
	 */
	void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	/**
	 * Used when playback stops: zero progress and 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the bar up again, since onStop drops it. The bar is enabled only while the
	 * service plays this playlist; when the service is prepared, max becomes the track duration,
	 * current and total times are shown with -1 shown as 0:00, and the once-a-second update loop
	 * starts if playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when the view is not cached, which
					// playTrackAt and onStop arrange by clearing it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act: they seek the service when it plays this list, and the time
				// label follows the thumb in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.action.SAVE", null,
				this, Audio221684_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
				"Audio221684_playlist.json");
		Audio221684_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinker() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's no-position value, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id is the row, which is how onContextItemSelected finds the track.
	 * Invalid rows get no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns the title of this activity
	 *
	 * @return The title of this activity
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio221684_activity_title);
	}

	/**
	 * Gets the name of this activity type
	 *
	 * @return The name of this activity type
	 */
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
		return getResources().getStringArray(R.array.activity_000_classes);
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
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission:
		// granted access continues to the storage permission step with the saved request,
		// otherwise the pending request is dropped.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestTrackPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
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
		if (v == null) {
			return;
		}

		// Play resets the service's playlist to this one and starts the current row, or 0 without
		// a playlist; previous and next go to the service only while it plays this list, otherwise
		// they move the local selection and redraw the rows.
		final int id = v.getId();
		if (id == R.id.play) {
			// If there is an audio service...
			if (audioService != null) {
				// Make sure audio service playlist is this activity playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// Start playing at the current playlist track
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		} else if (id == R.id.prev) {
			// If the service is playing the current playlist...
			if (isPlayingCurrentPlaylist()) {
				Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(startIntent);
			} else {
				// Nothing is playing, but we still want to move the selection
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = trackRecycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// If the service is playing the current playlist...
			if (isPlayingCurrentPlaylist()) {
				Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(startIntent);
			} else {
				// Nothing is playing, but we still want to move the selection
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = trackRecycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted value.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
				default: {
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set when the menu was built; -1 is left to the
		// superclass.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 need write-settings access first, then storage permission, before
			// setItemAsSound runs; with the menu flag off the selection is ignored but still
			// reported as handled.
			case 1: {
				// Ringtone
				if (!showRingtoneMenu) {
					break;
				}
				// Is the app allowed to write to system Settings?
				if (canWriteSettings()) {
					requestTrackPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
				break;
			}
			case 2: {
				// Notification
				if (!showNotificationMenu) {
					break;
				}
				// Is the app allowed to write to system Settings?
				if (canWriteSettings()) {
					requestTrackPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
				break;
			}
			case 3: {
				// Alarm
				if (!showAlarmMenu) {
					break;
				}
				// Is the app allowed to write to system Settings?
				if (canWriteSettings()) {
					requestTrackPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
				break;
			}
			case 4: {
				// Share
				if (!showShareMenu) {
					break;
				}
				// Share text comes from describeTrack, with the app-name fallback when empty, sent
				// as a plain-text ACTION_SEND.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String message = describeTrack(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}
			case 6: {
				// Information
				if (playlist != null) {
					// The fetch itself starts in onPrepareDialog(3), which reads gettingTrackInfo,
					// so the field must be set before showDialog(3).
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable, non-live items; with the cache service bound the call
					// goes direct, otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
					// service. Group 12 does the same with autoplay false.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
							break;
						}
						Intent downloadIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the row.
			case 14: {
				// Play track
				playTrackAt(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrackAt(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16: {
				// Pause
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				break;
			}
			case 17: {
				// Stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				break;
			}
			case 18: {
				// Reset
				if (audioService != null && playlist != null) {
					// For the current playing track the service also seeks to 0; any row's saved
					// cache position is reset to 0 when the cache service is bound, and the rows
					// are redrawn only when something changed.
					boolean needsNotify;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
						}
						needsNotify = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
						needsNotify = true;
					} else {
						needsNotify = false;
					}
					if (needsNotify) {
						RecyclerView.Adapter a = trackRecycler.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// Delete from cache
				if (playlist != null) {
					// Deletes through the bound cache service, or by a DELETE intent to it when
					// unbound.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
							break;
						}
						Intent deleteIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
				break;
			}
			// Unknown groups go to the superclass; every handled group returns true even when its
			// checks did nothing.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Called when the activity is starting
	 *
	 * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio221684_activity_title);

		// Inflate the "music_controls" ViewStub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// Inflating the stub with inflated id -1 (View.NO_ID) lets the inflated controls keep
		// their own layout id; the controls must exist before the listeners below are attached.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View infl = stub.inflate();
			if (infl == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button in music controls
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		// Every control routes its clicks to onClick, which tells them apart by view id.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		trackRecycler = (RecyclerView)findViewById(R.id.recycler);
		trackRecycler.setHasFixedSize(true);

		trackLayoutManager = new LinearLayoutManager(this);
		trackRecycler.setLayoutManager(trackLayoutManager);
		if (themeId == -1) { themeId = ThemeUtils.resolve(this); }
		// Set when track info is being shown or fetched
		boolean forceTrackInfo = false;
		// forceTrackInfo records that track info was showing or being fetched, which later makes
		// the playlist load pass a maxAge of 0.
		if (savedInstanceState != null) {
			// Restore the track info in progress
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			forceTrackInfo = gettingTrackInfo != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore the progress indicator
			refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Restore whether the playlist is expandable
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared here, so a new activity never starts track 0 by itself.
		pendingRefresh = false;

		// If the playlist is not currently being loaded in the background...
		if (!Audio221684_PlaylistManager.isLoadingOrExpanding(this)) {
			// If the playlist is expandable, start a load with an appropriate maxAge
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio221684_track_types, R.array.Audio221684_track_files);
			// Expandable playlists are loaded by the manager and arrive through
			// PlaylistManagerReceiver once onStart registers it; maxAge is 0 instead of one day
			// when track info is involved.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Saved playlist may be up to one day old
				enqueuePlaylistLoad(!showingTrackInfo && !forceTrackInfo ? 86400000L : 0L);
			} else {
				// Since we don't need a loader, just initialize from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the persisted modes, so the list is ready before onStart.
				builder.name = "Audio221684/playlist_698220_495624_221684";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio221684_track_files,
						R.array.Audio221684_track_titles, R.array.Audio221684_track_descriptions,
						R.array.Audio221684_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				setupTrackList();
			}
		} else {
			// A playlist operation is already in progress
			if (savedInstanceState == null) {
				// While the manager is already busy, a fresh start still works out whether the
				// refresh action is needed; a recreated activity keeps its saved flags.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio221684_track_types, R.array.Audio221684_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio221684_PlaylistManager.isExpanding(this)) {
				// Start the progress indicator
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// 0xffffffff is -1 as an int, so applyToolbarColors derives colours from the toolbar theme
		// until onToolbarSwatchReady supplies an action colour.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * Initialize dialogs
	 *
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 wraps the inflated info layout; its click and cancel listeners clear
			// showingTrackInfo. Its contents are filled each time it is shown, in onPrepareDialog.
			case 2: {
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this)
						.a()
						.a(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.a(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}

						}).b();
				break;
			}
			// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
			// fetch, clears both fetch fields and removes the dialog, so the next showDialog(3)
			// builds a fresh one and prepares a new fetch.
			case 3: {
				ProgressDialog trackInfoProgressDialog;
				trackInfoProgressDialog = new ProgressDialog(this);
				dialog = trackInfoProgressDialog;
				trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoProgressDialog.setIndeterminate(true);
				trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Gets the contents for the options menu
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced to show as an action with its icon when showShareAction is set. The
		// refresh item is kept only when needRefreshAction, and a spinner request made before the
		// menu existed is replayed here.
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Called on the activity to shutdown. Free any resources here
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fetch task is cancelled and audioService dropped after the superclass runs; binding
		// and receivers were already released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;

		switch (item.getItemId()) {
			// Share prefers the service's now-playing text, unless it is the no_track text, plus
			// the current URI; without a prepared service it describes the playlist's current
			// item; an empty result falls back to the app name.
			case R.id.share: {
				// Share
				String title = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					// Add the URI if there is one
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				this.startActivity(shareIntent);
				isHandled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				isHandled = true;
				break;
			}
			case R.id.refresh: {
				// Save the index of the top item currently visible so that we can position the
				// list there after a new list is loaded
				savePlaybackPosition();
				// Tell the playlist manager to download and expand the playlist
				enqueueExpandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();

				isHandled = true;
				break;
			}
			// Shuffle entries leave isHandled false, so the superclass also receives them after
			// the mode is applied.
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat entries need a playlist; without one they fall through to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			}
			// Scrolls to the current row, or toasts when there is none.
			case R.id.goto_current_track: {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackLayoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				isHandled = true;
				break;
			}
			default:
				break;
		}
		// Call the superclass method if the item was not handled here.
		return isHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Called when activity is no longer the focused activity. Save persistent data here
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Save the playback state
		savePlaybackPosition();
		// Cleared here and set again if the system retains a non-configuration instance.
		retainedInstance = false;
	}

	/**
	 * Handle dialogs before showing them
	 *
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each optional section (artist, album, year, stream status, description) shows its
			// heading, divider and text only when its string is non-empty; the title falls back to
			// track_has_no_title. Nothing is filled unless showingTrackInfo is true.
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll offset is reapplied in a posted runnable, after the new
							// text has been laid out, and only when a description is present.
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() {
									@Override
									public final void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Preparing dialog 3 starts the fetch for gettingTrackInfo, with the kind of task
			// chosen by the kind of track.
			case 3: {
				// See if we should start another track info task
				AudioItem item = gettingTrackInfo;
				if (item != null) {
					// Handle a new task, depending on the kind of track
					if (item.type.isLiveStream()) {
						// See if the html has changed since the last time
						boolean isNewBadHtml = isNewBadHtml(item.uri);
						// A stream URI equal to lastBadHtml skips the network fetch and shows
						// empty metadata; otherwise MetadataFetchTask runs with a callback bound
						// to this activity and item.
						if (isNewBadHtml) {
							gettingTrackInfo = item;
							TrackLoadCallback metadataFetchCallback = new TrackLoadCallback(this, item);
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataFetchCallback);
							trackInfoTask = metadataFetchTask;
							metadataFetchTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						gettingTrackInfo = item;
						TrackInfoListener infoCallback = new TrackInfoListener(this, item);
						// Assets are opened relative to the playlist folder when it is set, so
						// folder "audio" and URI "a.mp3" give "audio/a.mp3"; other tracks go to
						// FileTrackInfoTask with the URI as is.
						if (item.isAsset()) {
							AssetTrackInfoTask infoTask = new AssetTrackInfoTask(infoCallback);
							trackInfoTask = infoTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (null != folder && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							} catch (IOException e) {
								e.printStackTrace();
								// Both fetch fields are cleared so a later cancel of dialog 3
								// finds no task.
								trackInfoTask = null;
								gettingTrackInfo = null;
								// Post a Runnable to close the dialog and show an error
								if (mainHandler != null) {
									mainHandler.post(new TrackDialogRunnable(this, item));
								}
							}
						} else {
							FileTrackInfoTask infoTask = new FileTrackInfoTask(infoCallback);
							trackInfoTask = infoTask;
							infoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Post a Runnable to close the dialog and show an error
					if (mainHandler != null) {
						mainHandler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Prepare the menu contents prior to display
	 *
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu m) {
		// Each time the menu is shown, checks the shuffle and repeat submenu entries that match
		// the persisted modes, choosing OFF for any unexpected repeat value.
		MenuItem mi = m.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.ShuffleMode sh = getShuffleMode();
				mi = sm.findItem(sh == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		mi = m.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode r = getRepeatMode();
				int chosenId;
				switch (r) {
					case OFF: {
						chosenId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						chosenId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						chosenId = R.id.repeat_mode_all;
						break;
					}
					default: {
						chosenId = R.id.repeat_mode_off;
						break;
					}
				}
				mi = sm.findItem(chosenId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(m);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 act on pendingItemIndex only when the first result is granted; an empty
		// result array does nothing. Pending state is cleared afterwards for every code, including
		// those passed to the superclass.
		switch (requestCode) {
			case 1: {
				// If request is granted...
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is granted...
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is granted...
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Called after the activity has been stopped, prior to it being started again
	 *
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are revisited: an EXPANDED status re-runs the expansion, a
		// SAVED status reloads with a one-day limit, and other statuses leave the current list.
		if (playlistExpandable) {
			// Refresh the ad
			AdManager.refresh();
			PlaylistStatus status = Audio221684_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				enqueueExpandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Saved playlist may be up to one day old
				enqueuePlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Recover state
	 *
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save instance of this activity to restore it later
	 *
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read in onCreate, including the "LastBad7Html" spelling. The
		// scroll offset is taken from the live view only while the info dialog is showing;
		// otherwise it is not written and onCreate reads 0.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	/**
	 * Called at start of activity
	 *
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates AudioService if needed; the receivers registered
		// below mean broadcasts reach this activity only between onStart and onStop.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent i = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
			// We're requesting that the audio service be auto-created if it isn't already
			// running.
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return, so a failed bind leaves it false and onStop will
		// not unbind.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, receiverFilter);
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
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the state of the seekbar and related controls
		updateSeekBar();
	}

	/**
	 * Called when the activity has become invisible. Shutdown async tasks, listeners, etc.
	 *
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist unless a save or expansion is already pending
		if (playlistExpandable && !Audio221684_PlaylistManager.isSavingOrExpanding(this)) {
			// Only expandable playlists are saved, and only when the manager is not already saving
			// or expanding.
			savePlaylist();
		}
		// The sync task is cancelled before unbinding; its loop checks isCancelled on each row and
		// stops touching the cache service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Unbind from services
		if (serviceBound || serviceBindRequested) {
			// Unbinds even if the connection never arrived, matching the request flag set in
			// onStart.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// The lazily found views are dropped so later lookups start fresh.
		trackTitleView = null;
		seekBar = null;

		// Clean up the progress indicator
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int actionColor) {
		// A background of 0xffffffff is ignored and the controls keep their colour; the action
		// colour always goes to applyToolbarColors, where the same bit pattern, -1, means theme
		// colours.
		if (bgColor != 0xffffffff) {
			toolbarColor = bgColor;
			LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}
		// Apply the action color to the music controls
		applyToolbarColors(actionColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that brings each playlist row's cache entry in line with the files on disk
	 * and with what the service is playing, returning whether anything changed so onPostExecute
	 * can redraw the list. The activity field must be set before execute, as the cache connection
	 * does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio221684 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean value = (Boolean)result;
			// Nothing is redrawn after cancellation or when no entry changed.
			if (!isCancelled() && value.booleanValue() && activity.trackRecycler != null) {
				RecyclerView.Adapter a = activity.trackRecycler.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean newData = false;
			Playlist list = activity.playlist;
			AudioService audioService = activity.audioService;
			if (list != null && activity.audioCacheService != null) {
				// autoDelete is taken from CachePolicy.isStorageAvailable and autoDownload from
				// CachePolicy.isAutoDownloadEnabled.
				boolean autoDelete = CachePolicy.isStorageAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isThisPlaylist = list.isSameAs(
							audioService.getPlaylist());
					// When the service plays another playlist, every row is treated as not
					// playing: leftover PLAYING or STREAMING states become STOPPED and no service
					// state is copied. The loop also ends early once cancelled.
					AudioItem playingItem = isThisPlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int playlistSize = list.size();
					for (int position = 0; position < playlistSize && !isCancelled(); position++) {
						AudioItem item = list.getItem(position);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.matches(playingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A row flagged cached loses the flag unless autoDelete is true
								// and the file is present; with autoDelete false, every cached row
								// is unflagged.
								if (cacheItem.cached && !(autoDelete && activity.cachedFileExists(uri))) {
									activity.audioCacheService.setItemCached(uri, false);
									newData = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED rows are downloaded when auto-download is on and the item
								// is downloadable and not live; rows still marked PLAYING or
								// STREAMING that are not the service's current item become
								// STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isPlayingItem)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									newData = true;
								}
							}
							// The service's current row gets STREAMING, PLAYING or PAUSED from the
							// service state; a stopped service leaves it as set above.
							if (isThisPlaylist && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
										newData = true;
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
										newData = true;
									}
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									newData = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached flag is reconciled.
					int playlistSize = list.size();
					for (int position = 0; position < playlistSize && !isCancelled(); position++) {
						AudioItem item = list.getItem(position);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).cached
									&& !(autoDelete && activity.cachedFileExists(uri))) {
								activity.audioCacheService.setItemCached(uri, false);
								newData = true;
							}
						}
					}
				}
			}
			return new Boolean(newData);
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * @see BroadcastReceiver#onReceive(Context, Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED replace the activity playlist
	 * with the manager's current one, reapply the persisted modes, carry the service's track over
	 * and rebuild the list; NOT_LOADED falls back to an expansion, and an ERROR with an
	 * ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * @see BroadcastReceiver#onReceive(Context, Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced: true when the service has no playlist
				// or holds the one being replaced, in which case the service is moved to the new
				// list as well.
				boolean serviceIsSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
						playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// If there is a playlist...
				Playlist newPlaylist = Audio221684_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					setupTrackList();

					updateModeIndicators();

					// Only the loaded path saves the list again and refreshes the seek bar and
					// blinking.
					savePlaylist();

					if (serviceIsSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the state-related info in the UI
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinker();
					}
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start the playlist loading process, telling the loader to load and expand
				enqueueExpandPlaylist();
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
						playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// If there is a playlist...
				Playlist newPlaylist = Audio221684_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					setupTrackList();

					updateModeIndicators();

					if (serviceIsSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops after an expansion whether or not a playlist came back.
				stopRefreshSpinner();
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							// Stop the progress indicator started for the expansion
							stopRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * @see BroadcastReceiver#onReceive(Context, Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * @see BroadcastReceiver#onReceive(Context, Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this playlist, so playback of a
			// different list leaves these controls alone.
			if (isPlayingCurrentPlaylist()) {
				if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
					intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
					// Preparing shows pause and a zeroed bar before the track plays; Stopped
					// resets everything and blanks the title unless it already reads no_track;
					// Playing restarts the update loop through updateSeekBar; Paused switches to
					// the play button and starts blinking.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing: {
							// Update the track title
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							// Update the play/pause buttons
							updatePlayPauseButtons(true);
							stopBlinker();
							if (currentTimeView != null) {
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Reset the progress to zero and the time to 0:00
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinker();
							if (currentTimeView != null) {
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Clear the title if applicable
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Playing: {
							// Update the seek bar
							updateSeekBar();
							// Update the play/pause buttons
							updatePlayPauseButtons(true);
							stopBlinker();
							if (currentTimeView != null) {
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinker();
							break;
						}
						default:
							break;
					}
					// Every state change redraws the rows, so per-row state follows the service.
					RecyclerView.Adapter a = trackRecycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek position extra defaults to 0.
						int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text shows no_track; non-empty text becomes blank when the service is
					// already stopped and the title is not no_track.
					String displayText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
					if (displayText == null || displayText.length() == 0) {
						displayText = getString(R.string.no_track);
					} else {
						// If the service is stopped and the status text isn't the "no track"
						// message, set the status text to blank.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							displayText = "";
						}
					}
					setTrackTitle(displayText);
				} else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
					// The service's error text replaces the title.
					String errorText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}

			}
		}
	}

/**
 * Result callback for file and asset info tasks, one per fetch, holding its activity and the item
 * asked about. The fully qualified interface name is needed because this inner class reuses the
 * interface's simple name.
 */
final class TrackInfoListener implements com.valneren.audiobible.holybible.hyby.TrackInfoListener {
 	final Audio221684 activity;
	final AudioItem item;
		
	TrackInfoListener(final Audio221684 pact, final AudioItem aitem) {
		this.activity = pact;
		this.item = aitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Closes progress dialog 3 and fills the info fields with the item's title and description
		// and no stream text, then shows dialog 2. The spinner is stopped only when the manager is
		// not expanding.
		this.activity.removeDialog(3);
		if (!Audio221684_PlaylistManager.isExpanding(this.activity))
			this.activity.stopRefreshSpinner();
		this.activity.trackInfoTitle = this.item.title;
		// Null info clears artist, album and year so values from an earlier track are not shown.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Saving the position before setupTrackList keeps the list on the same top row while the
		// adapter is pointed at the current playlist.
		this.activity.savePlaybackPosition();
		this.activity.setupTrackList();
		this.activity.showingTrackInfo = true;
		if (!Audio221684_PlaylistManager.isExpanding(this.activity))
			this.activity.stopRefreshSpinner();
		this.activity.showDialog(2);
	}		
}

/**
 * Posted to mainHandler when dialog 3 has no item to fetch; it closes the progress dialog and
 * shows a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
 	final Audio221684 activity;

	TrackInfoErrorRunnable(final Audio221684 pact) {
		this.activity = pact;
	}

	@Override
 	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
