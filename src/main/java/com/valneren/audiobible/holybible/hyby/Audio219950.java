/*
 * Hosts a screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService and tracks download state through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when it can be expanded, loaded or regenerated by
 * Audio219950_PlaylistManager. The manager reports back through broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which syncServicePlaylist hands to the
 * player. Playback broadcasts reach AudioServiceReceiver and update the seek bar, the play and
 * pause buttons, the title and the blinking time text. Per-row context menu actions set ringtones
 * after a write-settings then storage permission sequence, share text, download or fetch track
 * info shown in dialogs. onStart binds the services and registers the receivers, and onStop undoes
 * both and saves an expandable playlist.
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
import java.lang.ref.WeakReference;

/**
 * The instance serves three listener roles: it handles clicks on the transport and mode buttons
 * wired in onCreate, and refreshList passes it to PlaylistAdapter as both the row click listener
 * and the row context-menu listener.
 */
public class Audio219950 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * A single static helper shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Dialog ids for showDialog and removeDialog; ShowTrackInfoRunnable uses the literals 2 and 3,
	 * which match these two values.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3; 							// Track info is being retrieved

	/**
	 * Keys in the shared preferences file named for AudioActivity; each stores an enum constant's
	 * name(), and getRepeatMode and getShuffleMode read it back with valueOf.
	 */
	static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * These codes go to requestPermissions and are kept in pendingRequestCode;
	 * handleRingtonePermission and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
	 * notification and alarm types of RingtoneManager.
	 */
	static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	static final int ALARM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen; its value 50 keeps it apart from the
	 * permission codes 1 to 3 when onActivityResult checks it.
	 */
	private static final int REQUEST_CHANGE_SETTINGS_ACTION = 50;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, which is where all
	 * saved state is restored.
	 */
	private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private int toolbarColor;
	private String statusText;									// This is the current status line to be displayed
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	// Dialog variables
	private View trackInfoView; 										// The top-level view in the TrackInfo dialog
	int trackInfoScrollY; 												// This persists TrackInfo scrolling position
	String trackInfoTitle; 												// This persists TrackInfo title
	String trackInfoAlbum; 												// This persists TrackInfo album
	String trackInfoArtist; 											// This persists TrackInfo artist
	String trackInfoYear;												// This persists TrackInfo year
	String trackInfoShoutcast; 											// This persists TrackInfo shoutcast metadata
	String trackInfoDescription; 										// This persists TrackInfo description
	AudioItem pendingTrackItem; 										// The AudioItem we're getting info for
	TrackInfoTask trackInfoTask; 										// The background task used to get the TrackInfo
	volatile String lastBadHtml;										// The URL of the last item for which no metadata was found

	/**
	 * True when the track list comes from Audio219950_PlaylistManager rather than being built
	 * directly; it decides whether onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshList starts track 0 once and clears the
	 * flag.
	 */
	private boolean refreshPending;
	/**
	 * Set when the activity retains its non-configuration instance and cleared again in onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that showRefreshAction ran before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;  // Is the TrackInfo dialog visible
	private Playlist playlist;
	private CacheLoader pendingPlayback;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeUtils.resolve and it is passed to
	 * getAppName when share text falls back to the app name.
	 */
	int listeningColor = -1;
	/**
	 * The pending code and action travel together through the permission dialogs and callbacks, so
	 * the chosen row position survives until setRingtone runs; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestAction = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * themeColor colours active controls and tintColor inactive indicators; applyColorScheme
	 * recomputes both from the toolbar theme or a swatch colour.
	 */
	private int themeColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	// Whether the current time text is shown on the next blink
	private boolean blinkVisible = false;
	/**
	 * Built on the thread that creates the activity, so runnables posted from task callbacks run
	 * on that thread where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display recorded in onCreate; -1 stays when no display was returned.
	 */
	private int lastRotation = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			// The cast assumes the bound service hands back a ServiceBinder; the service instance
			// is taken from its serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			/*
			Start the blinker if the audioService is already paused on this playlist.
			 */
			if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists: a non-empty service playlist that isSameAs ours
			// replaces our instance so both share one current index and state; an empty or missing
			// one receives ours; a different non-empty one is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
					/*
					If the AudioService's Playlist is the same as ours, use the AudioService's instance.
					 */
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						// startIndex 0 and autoplay off make the hand-over itself start no
						// playback; only an explicit play intent does.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Refresh the list.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh that arrived before the service was bound is finished here by starting
				// the first track, then the flag is cleared so it happens only once.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Runs whether or not a playlist existed, so the indicators reflect the persisted
			// modes after every connection.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			// The cache file is loaded before CacheSyncTask starts, because the task compares
			// playlist items with entries from that cache.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("Audio219950_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's playlist and services from its background thread, so
			// the reference must be set before execute.
			cacheSyncTask.activity = Audio219950.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Any playback waiting on the cache is dropped because the cache service it needs is
			// gone.
			pendingPlayback = null;
		}
	};

	/**
	 * Each tick applies the visibility stored in blinkVisible and then flips it; starting from
	 * false, the first tick hides the current time, the second shows it, and so on.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Keeps the seek bar and current time in step with the service; it reposts itself every 1000
	 * ms only while isPlaying() is true, so it stops on its own when playback pauses or ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					// A position of -1 means the service has none; the time text then shows 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text as title, an optional bracketed list of artist, album and year, then the
	 * URI when it is shareable, and wraps it in the listening_to string. Example: title "John 3",
	 * artist "Reader", no album or year gives "John 3 (Reader)". hasDepartmentName tests album and
	 * hasUrl tests year. With no title the URI alone is used, or an empty string.
	 */
	private String describeItem(AudioItem audioItem) {
		String text;
		if (audioItem != null) {
			text = audioItem.title;
			if ((text != null) && (text.length() > 0)) {
				boolean hasArtistName = (audioItem.artist != null) && (audioItem.artist.length() > 0);
				boolean hasDepartmentName = (audioItem.album != null) && (audioItem.album.length() > 0);
				boolean hasUrl = (audioItem.year != null) && (audioItem.year.length() > 0);
				if (hasArtistName || hasDepartmentName || hasUrl) {
					text = text + " (";
					if (hasArtistName) {
						text = text + audioItem.artist;
						if (hasDepartmentName) {
							text = text + ", " + audioItem.album;
						}
						if (hasUrl) {
							text = text + ", " + audioItem.year;
						}
					}
					else if (hasDepartmentName) {
						text = text + audioItem.album;
						if (hasUrl) {
							text = text + ", " + audioItem.year;
						}
					}
					else if (hasUrl) {
						text = text + audioItem.year;
					}
					text = text + ")";
				}
				if (audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else {
				if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
					text = audioItem.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Step two of setting a sound: the pending code and position are stored first because the
	 * dialog callback and onRequestPermissionsResult both read them. With storage permission
	 * already granted, it calls setRingtone at once and clears the pending pair.
	 */
	private void handleRingtonePermission(int requestCode, int action) {
		pendingRequestCode = requestCode;
		pendingRequestAction = action;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog asks first; only BUTTON_POSITIVE goes on
			// to request the permission, while any other button or a cancel clears the pending
			// pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
							int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio219950.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								}
								default: {
									pendingRequestCode = -1;
									pendingRequestAction = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestAction = -1;
						}
					});
			}
			else {
				// The result arrives in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else {
			// Maps the request code to the RingtoneManager type; an unknown code sets nothing but
			// still clears the pending pair below.
			switch (requestCode) {
				case RINGTONE_PERMISSION_REQUEST_CODE: {
					setRingtone(action, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_PERMISSION_REQUEST_CODE: {
					setRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_PERMISSION_REQUEST_CODE: {
					setRingtone(action, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestAction = -1;
		}
	}

	/**
	 * Asks Audio219950_PlaylistManager to load the saved playlist file no older than
	 * maxAgeMillisecs; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.action.LOAD",
			null,
			this,
			Audio219950_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
			"Audio219950_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Called from task callbacks; it drops the task references at once, then posts the UI work to
	 * the handler, which removes the progress dialog, fills the track info fields and shows the
	 * track info dialog, whose onPrepareDialog reads those fields.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		/*
		We're done, so clear our references.
		 */
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					// The != test compares references, so only the exact object returned by
					// TrackMetadata.empty() counts as no metadata, the same as null.
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// With a song title the dialog title becomes the item title, a blank
							// line and the song title, joined with the platform line separator.
							trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						// Five lines of stream details: online when status is non-zero and offline
						// when it is 0, then listener counts, peak, maximum and bitrate.
						trackInfoShoutcast = (metadata.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections,
					// and the scroll position is reset for a fresh dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only recolours it with themeColor; SEQUENTIAL and
	 * any other value reset the drawable and use the inactive tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, then to the service's playlist, repaints the
	 * indicator, persists the mode and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			/*
			When shuffle is turned on, create the shuffled order right away.
			 */
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		else {
			audioPlaylist = null;
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;

			// The service playlist is reshuffled only when its order differs from ours. When both
			// names refer to one adopted instance, the shuffle above already applies, hasSameOrder
			// holds and no second shuffle replaces it.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!audioPlaylist.hasSameOrder(playlist))) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		/*
		Persist the shuffle mode.
		 */
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Mirrors updateShuffleIndicator: ONE_TRACK switches to the repeat-one drawable, ONE_TRACK and
	 * ALL_TRACKS use themeColor, and OFF and any other value use tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The later setColorFilter call replaces this filter, so the ALL_TRACKS icon
					// ends up in themeColor.
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service is told through setRepeatMode while the activity's playlist field is set
	 * directly; the mode is then persisted under PREF_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		/*
		Persist the repeat mode.
		 */
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * clickListener is passed to two of the chained calls, so the listeners given here switch on
	 * which and treat BUTTON_POSITIVE apart from any other button; cancelListener covers dismissal
	 * without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
	}

	/**
	 * The pause button shows only while playback runs on this screen's playlist; when both views
	 * exist exactly one of the two is visible. The views are found lazily and cached in their
	 * fields.
	 */
	private void updatePlayPauseButtons(boolean inPlaying) {
		boolean canPause = inPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (canPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (canPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache service derives from that URI.
	 */
	private boolean isCachedFile(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
			&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for a null URL or for the URL last recorded as having no stream metadata, so that URL
	 * is not fetched again.
	 */
	private boolean hasNewHtml(String url) {
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * Step one of setting a sound where writing system settings is not yet allowed: on
	 * BUTTON_POSITIVE it opens the system screen for this package, and onActivityResult checks the
	 * result and resumes with handleRingtonePermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int action) {
		pendingRequestCode = requestCode;
		pendingRequestAction = action;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
							startActivityForResult(intent, REQUEST_CHANGE_SETTINGS_ACTION);
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingRequestAction = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestAction = -1;
				}
			});
		// Continued in onActivityResult()
	}

	/*
	Hands the given playlist to the AudioService, keeping the current track if the
	service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the track being played. When the service
		// holds a different playlist that isSameAs the new one, the current index is found from
		// the service's current item, by item and then by URI. Example: the service plays "a.mp3"
		// at index 4 of the old list and the new list holds it at index 2, so the new list's
		// current index becomes 2.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// A service playlist that is neither equal to ours nor the same as the new one
				// belongs to another playlist, so the method returns and leaves the service
				// untouched.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used only while it still points at the item
					// actually playing; otherwise the item is looked up in the new list.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new list shows the same playing or paused
				// state as the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast instance and only updates its text; null or empty strings show nothing.
	 */
	private void showToast(String inString) {
		if ((inString != null) && (inString.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(inString);
				toast.show();
			}
		}
	}

	/**
	 * -1 means derive themeColor from the toolbar theme's text colour; tintColor is the theme's
	 * inactive variant of it, and equals themeColor when no toolbar theme is defined. Transport
	 * controls and times take themeColor, the two indicators tintColor.
	 */
	private void applyColorScheme(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
			}
		}
		else {
			themeColor = textColor;
		}

		tintColor = themeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResId), themeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
	 * and telephony present for the ringtone type. Each failure shows a long toast; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int pos, int ringtoneType) {
		/*
		Make sure external storage is available.
		 */
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(pos)) {
					audioItem = playlist.getItem(pos);
				}
				else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is found on first use and cached; onStop does not reset this field.
	 */
	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index, reads the item at that position from the adapter and,
	 * only when both the item and the service exist, hands the playlist to the service and sends a
	 * play intent with TRACK_INDEX. recyclerView must already be set by onCreate.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar fetch the now-playing text again,
			// since it sets the title only when this field is null.
			trackTitleText = null;
			// Without a live binding the play intent is also used to bind, and serviceStarted
			// marks that a bind is in progress.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gives the display name used in toast messages; any type besides ringtone, notification and
	 * alarm throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState can keep the
	 * title and onCreate can restore it.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	/**
	 * Regenerates the playlist: an empty playlist with this screen's name, source, modes and owner
	 * is registered with the manager before the EXPAND command, the manager gets the four resource
	 * array ids and the file to save to, and the refresh progress is shown until PLAYLIST_EXPANDED
	 * or an ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio219950_PlaylistManager.class);
		/*
		Make the new playlist the current one as soon as expansion starts.
		 */
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio219950/playlist_698220_495624_219950";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio219950_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio219950_track_files);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio219950_track_titles);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio219950_track_descriptions);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio219950_track_types);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
			"Audio219950_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
		/*
		The new playlist is displayed when the PLAYLIST_EXPANDED broadcast arrives.
		 */
	}

	/**
	 * Creates the adapter on first use, with this activity as its three listeners, and later only
	 * swaps its playlist. It then scrolls to the position saved by savePreferences, 0 when none
	 * was saved.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219950));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different playlist, so playback of this playlist is never interrupted.
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads the persisted mode, defaulting to OFF when nothing is stored. valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant, so the fallback below
	 * runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Stores the first completely visible row, 0 when no row is fully visible, plus the playlist's
	 * player state and current index in this activity's own preferences. Nothing is written before
	 * the layout manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True only when both the service and a playlist exist and the service's playlist isSameAs
	 * this screen's.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no write-settings permission, so it returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else return true;
	}

	/**
	 * Leaves the time visible, so stopping between ticks never keeps it hidden.
	 */
	private void stopBlinking() {
		if ((blinkController != null) && (timeCurrentText != null)) {
			blinkController.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
	 * none, which blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Calls g.b on the refresh item when it exists; otherwise startProgressWhenReady lets
	 * onCreateOptionsMenu make the call once the item is found.
	 */
	void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears startProgressWhenReady in both cases, so a later menu creation does not start the
	 * progress again.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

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
	 * Looks the seek bar up again on each call because onStop nulls the field. The bar is enabled
	 * only while the service plays this playlist; once prepared it gets the duration as its
	 * maximum, the position and total time, and progressUpdater while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Installed again on every call; only user drags seek, and the service is moved
				// only while it still plays this playlist, while the time text follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager reads the playlist from the static holder, so it is set before the SAVE command
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.action.SAVE",
			null,
			this,
			Audio219950_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
			"Audio219950_playlist.json");
		Audio219950_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Both indicators read the persisted modes, not the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry encodes its action in the group id and the row position in the item id, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone (only with telephony), 2
	 * notification, 3 alarm, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio219950_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen: when writing is now allowed and a request is pending,
	 * it moves on to the storage permission step; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHANGE_SETTINGS_ACTION) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestAction != -1)) {
					handleRingtonePermission(pendingRequestCode, pendingRequestAction);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Does nothing for a null view or an unknown id.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// Play needs a connected service; the current index of the playlist is sent, or 0
				// without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// While the service plays this playlist it moves tracks itself; otherwise only the
				// playlist's own current index moves and the list is redrawn to show the new
				// selection.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, starting from the persisted
				// one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the playlist position
		int itemId = item.getItemId();
		if (itemId != -1) {
			// Groups 1 to 3 first check whether system settings may be written; if not,
			// requestWriteSettingsPermission runs first and onActivityResult continues with the
			// storage step.
			switch (item.getGroupId()) {
				case 1: {			// Set ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							handleRingtonePermission(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
						}
						else {
							requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
						}
					}
					break;
				}
				case 2: {			// Set notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							handleRingtonePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
						}
						else {
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
						}
					}
					break;
				}
				case 3: {			// Set alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							handleRingtonePermission(ALARM_PERMISSION_REQUEST_CODE, itemId);
						}
						else {
							requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, itemId);
						}
					}
					break;
				}
				// Shares describeItem's text for the row, with the app name as a fallback when
				// that text is empty.
				case 4: {			// Share
					if (shareAllowed) {
						Intent intent;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeUtils.getAppName(this, listeningColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				}
				// Only records the item and shows the progress dialog; onPrepareDialog for
				// DIALOG_PROGRESS starts the fetch.
				case 6: {			// TrackInfo
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}
				// Downloads through the bound cache service, or sends a DOWNLOAD command to
				// AudioCacheService when not bound; live streams and items that cannot be
				// downloaded are skipped.
				case 11: {			// Download and autoplay
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {			// Download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {			// Play
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				case 16: {			// Pause
					if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
					}
					break;
				}
				case 17: {			// Stop
					if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
					}
					break;
				}
				// For the current track the player seeks to 0 as well; for any other row only the
				// cached resume position is reset, which needs the bound cache service.
				case 18: {			// Reset the position to the start
					if ((audioService != null) && (playlist != null)) {
						boolean refreshNeeded;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemPosition(playlist.getItemUri(itemId), 0);
							}
							refreshNeeded = true;
						}
						else if (cacheService != null) {
							cacheService.setItemPosition(playlist.getItemUri(itemId), 0);
							refreshNeeded = true;
						}
						else {
							refreshNeeded = false;
						}
						if (refreshNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {			// Delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					// Unknown groups go to the superclass; a handled group returns true below.
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores saved state, then obtains a playlist. When the
	 * manager is idle, an expandable playlist is loaded in the background and any other is built
	 * at once from resource arrays. When the manager is busy, it waits for the broadcasts and
	 * shows the refresh progress if expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio219950_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated controls' own ids, so findViewById for play, pause and the
			// rest finds them.
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		/*
		Changes in content do not change the layout size of the RecyclerView
		 */
		recyclerView.setHasFixedSize(true);

		/*
		Use a linear layout manager
		 */
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningColor == -1) {
			listeningColor = ThemeUtils.resolve(this);
		}

		boolean alreadyGotInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			// True when a track info fetch was in progress or the dialog was open before
			// recreation.
			alreadyGotInfo = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			alreadyGotInfo = false;
		}

		refreshPending = false;
		if (!Audio219950_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219950_track_types, R.array.Audio219950_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. When track info was in progress or
				// shown, 0 is passed instead.
				long maxAgeMillisecs = 24 * 60 * 60 * 1000L;
				if (showingTrackInfo || alreadyGotInfo) {
					maxAgeMillisecs = 0L;
				}
				loadPlaylist(maxAgeMillisecs);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio219950/playlist_698220_495624_219950";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio219950_track_files,
					R.array.Audio219950_track_titles,
					R.array.Audio219950_track_descriptions,
					R.array.Audio219950_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// After a restart the flags come from the bundle; on a fresh start they are
				// computed from the resource arrays.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219950_track_types, R.array.Audio219950_track_files);
			}
			if (Audio219950_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyColorScheme(-1);
	}

	/**
	 * Builds a dialog the first time its id is shown; showDialog reuses it until removeDialog
	 * discards it. Cancelling the progress dialog cancels the fetch task and removes the dialog,
	 * so the next request creates it again and onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Either closing path clears showingTrackInfo, so a later recreation does
						// not reopen the dialog.
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).b();
				break;
			}
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and a progress start requested before the
		// menu existed is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share: {
				// Compose a shared message for the currently playing file.
				String text = "";
				// Prefers the service's now-playing text unless it is the no_track string, and
				// appends the current item's URI when shareable.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					/*
					Nothing is currently playing, so use the selected item in the list.
					 */
					text = describeItem(playlist.getCurrentItem());
				}

				// With nothing playing or selected, the message falls back to the app name.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeUtils.getAppName(this, listeningColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}
				handled = true;
				break;
			}
			// The list position is saved first so refreshList can scroll back to it once the
			// expanded playlist arrives.
			case R.id.refresh: {
				/*
				Save the current list index so we can restore the selection when the list comes back.
				 */
				savePreferences();

				/*
				Start regenerating the playlist.
				 */
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// handled stays false for the shuffle items, so the superclass also gets them after
			// the mode is set.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			// Repeat items change the mode only when a playlist exists; otherwise the superclass
			// handles them.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		// Unhandled items go on to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and the playback state each time the screen pauses.
		savePreferences();
		configRetained = false;
	}

	/**
	 * Runs before each showing of a dialog. For track info it fills the title and five sections,
	 * hiding each heading, line and text whose value is empty. For progress it starts the fetch
	 * that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					TextView text;
					View heading;
					View line;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted to the scroll view so the saved offset is applied after
								// this prepare pass, once the text is set.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								}
								);
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_PROGRESS: {
				AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {           // Live stream
						// A live stream whose URI already gave no metadata skips the fetch and
						// shows the item's own info at once.
						if (hasNewHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;
							MetadataFetchCallback callback = new MetadataFetchCallback(this, audioItem);
							MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					}
					else {                        // Local
						pendingTrackItem = audioItem;
						FileTrackInfoCallback callback = new FileTrackInfoCallback(this, audioItem);
						if (audioItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String filename = audioItem.uri;
								// Asset paths are prefixed with the playlist folder when it is
								// non-empty: folder "audio" and URI "a.mp3" open "audio/a.mp3".
								String audioFolder = playlist != null ? playlist.folder : null;
								if ((audioFolder != null) && !"".equals(audioFolder)) {
									filename = audioFolder + "/" + filename;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_PROGRESS);
										}
									});
								}
							}
						}
						else {
							FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);  // File
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Holds the activity only weakly, so a fetch still running does not keep a destroyed activity
	 * alive; once the activity is gone the result is dropped.
	 */
	static class MetadataFetchCallback implements TrackInfoTask.Listener {
		private WeakReference<Audio219950> activityWRef;
		AudioItem audioItem;

		MetadataFetchCallback(Audio219950 inActivity, AudioItem inAudioItem) {
			activityWRef = new WeakReference<>(inActivity);
			audioItem = inAudioItem;
		}

		public void onTrackInfo(TrackMetadata metadata) {
			final Audio219950 activity = activityWRef.get();
			if (activity != null) {
				/*
				The metadata will be null if there's nothing there.
				 */
				if ((metadata != null) && (metadata != TrackMetadata.empty())) {
					// Non-empty metadata goes to showTrackInfo; otherwise the progress dialog is
					// dismissed with no track info shown.
					activity.showTrackInfo(audioItem, metadata);
				}
				else {
					/*
					We're done, so clear our references.
					 */
					activity.trackInfoTask = null;
					activity.pendingTrackItem = null;

					if (activity.handler != null) {
						activity.handler.post(new Runnable() {
							@Override
							public void run() {
								activity.removeDialog(DIALOG_PROGRESS);
								// Remember the URL so its metadata isn't fetched again
								activity.lastBadHtml = audioItem.uri;
								activity.showingTrackInfo = false;
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Passes any result, null included, to showTrackInfo, which treats null or the empty metadata
	 * as none.
	 */
	static class FileTrackInfoCallback implements TrackInfoTask.Listener {
		private WeakReference<Audio219950> activityWRef;
		AudioItem audioItem;

		FileTrackInfoCallback(Audio219950 inActivity, AudioItem inAudioItem) {
			activityWRef = new WeakReference<>(inActivity);
			audioItem = inAudioItem;
		}

		public void onTrackInfo(TrackMetadata trackMetadata) {
			final Audio219950 activity = activityWRef.get();
			if (activity != null) {
				// A file with no readable metadata shows the item's own title and description.
				activity.showTrackInfo(audioItem, trackMetadata);
			}
		}
	}

	/**
	 * Checks the submenu entry that matches each persisted mode; an unrecognised repeat mode
	 * checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int subMenuItemId;
				switch (mode) {
					case OFF: {
						subMenuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						subMenuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						subMenuItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						subMenuItemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant runs setRingtone for the stored row position; an empty result array, as from an
	 * interrupted request, counts as denied. The pending pair is cleared for every code, unknown
	 * ones included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_PERMISSION_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_PERMISSION_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRequestAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestAction = -1;
	}

	/**
	 * When returning to an expandable playlist, the manager's last status decides: EXPANDED
	 * regenerates again, SAVED reloads with a one-day maximum age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio219950_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		/*
		Whatever we need to restore gets restored in onCreate().
		 */
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is saved only while a fetch is in progress, and the scroll offset is read
	 * live from the open dialog; onCreate restores all of it.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();

				savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
	}

	/**
	 * Binds AudioService with the START action unless a binding exists or one is already in
	 * progress, marked by serviceStarted. cacheBound takes bindService's return value, so it means
	 * a bind was requested. Each receiver is registered only when its field is null, and onStop
	 * unregisters and nulls them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs last so the controls reflect a service that is already connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio219950_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared after unbinding so the next onStart binds again.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound || serviceStarted) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}
	// Blinking stops with the screen and the time is left visible; onServiceConnected starts
	// it again after the next onStart rebinds while paused.
		if (blinkController != null) {
			blinkController.stop();
		}
		if (timeCurrentText != null) {
			timeCurrentText.setVisibility(View.VISIBLE);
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
		// Nulling the cached views makes the next onStart and updateSeekBar look them up again and
		// refetch the now-playing title.
		trackTitleText = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * -1 for the muted colour keeps the current background of the controls; the body text colour
	 * goes to applyColorScheme, where -1 means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int bodyTextColor) {
		if (mutedColor != -1) {
			toolbarColor = mutedColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorScheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives both SetRingtoneService broadcasts but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
			Intent intent) {
			String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old list: true when the service has no playlist or is playing the one being
				// replaced.
				boolean alreadyPlaying = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				/*
				Note the shuffle and repeat modes so we can set the replacement playlist to match.
				 */
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio219950_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();

					// A service that was on the old list, or had none, is moved to the
					// replacement.
					if (alreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if ((audioService != null) && isPlayingPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is regenerated from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a loaded playlist, without the save and seek bar steps;
				// the refresh progress is hidden even when no playlist arrived.
				boolean alreadyPlaying = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				/*
				Note the shuffle and repeat modes so we can set the replacement playlist to match.
				 */
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio219950_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (alreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR broadcast reaches this branch; valueOf throws for a status name
				// that matches no constant, and only ERROR_EXPANDING hides the refresh progress.
				String statusString = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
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

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. The state
	 * extra is parsed with valueOf, which throws for a null or unknown name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
			Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
					String audioPlaybackStateString = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
					intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(audioPlaybackStateString)) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// The title is blanked on stop unless it already shows the no_track
							// string.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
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
						default: {
							break;
						}
					}
					// After any state change the list is redrawn so each row shows the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
					if ((newText == null) || (newText.length() == 0)) {
						newText = getString(R.string.no_track);
					}
					else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& !statusText.equals(getString(R.string.no_track))) {
						/*
						Don't show now-playing text while stopped.
						 */
						newText = "";
					}
					setTrackTitle(newText);
				}
				else if (!"com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)
					&& "com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/*
	Brings the cache states of the playlist's items in line with the files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio219950 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if ((playlist != null) && (activity.cacheService != null)) {
				boolean purgeEnabled = CachePolicy.isStorageAvailable();
				boolean asyncDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean forPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for its
					// current item so matches can still be called.
					AudioItem currentItem = forPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int max = playlist.size();
					result = false;
					for (int i = 0; (i < max) && !isCancelled(); i++) {
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String itemUrl = listItem.uri;
							boolean inService = listItem.matches(currentItem);
							if (activity.cacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
								// The cached flag is cleared unless storage is available and the
								// file exists: cached with the file present stays, cached with the
								// file missing is cleared.
								if (cacheItem.cached && !(purgeEnabled && activity.isCachedFile(itemUrl))) {
									activity.cacheService.setItemCached(itemUrl, false);
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded when auto-download is on; starting
								// a download does not count as a change.
								if (asyncDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										activity.cacheService.download(listItem.uri, false, false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!forPlaylist || !inService)) {
									// An entry left playing or streaming that the service is not
									// playing for this list is set back to STOPPED.
									activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The item the service is on gets STREAMING, PLAYING or PAUSED from
							// the service's state.
							if (forPlaylist && inService) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (audioService.isPaused()) {
									activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the cached flags are reconciled.
					int max = playlist.size();
					result = false;
					for (int i = 0; (i < max) && !isCancelled(); i++) {
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String itemUrl = listItem.uri;
							if (activity.cacheService.hasItem(itemUrl)
								&& activity.cacheService.getItem(itemUrl).cached
								&& !(purgeEnabled && activity.isCachedFile(itemUrl))) {
								activity.cacheService.setItemCached(itemUrl, false);
								result = true;
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				result = false;
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object inResult) {
			Boolean result = (Boolean) inResult;
			if (!isCancelled() && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

/**
 * Shows dialog 2 with no track details. Unlike TrackInfoDialogListener, it calls
 * showRefreshAction before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio219950 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio219950 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		// The literals 3 and 2 equal DIALOG_PROGRESS and DIALOG_TRACK_INFO, so showDialog(2) goes
		// through onPrepareDialog, which reads the fields set just before it.
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
}
