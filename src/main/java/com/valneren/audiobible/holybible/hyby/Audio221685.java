/*
 * Runs a playlist player screen that builds or loads a playlist from resource arrays, binds to
 * AudioService for playback and to AudioCacheService for download state, and keeps the controls,
 * seek bar and track list in step with both. Playback commands go to the service as started
 * intents. State comes back through registered broadcast receivers and through direct calls on the
 * bound service objects. Expandable playlists are loaded or expanded by
 * Audio221685_PlaylistManager, whose result broadcast replaces the playlist field. Bindings and
 * receivers are set up in onStart and released in onStop. Setting a track as a device sound passes
 * a WRITE_SETTINGS check and a storage permission request, with the pending request held in
 * pendingType and pendingIndex.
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

@SuppressWarnings("WeakerAccess")
public class Audio221685 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;

	/**
	 * One helper shared by every instance of this class; isParentReachable asks it whether the
	 * parent screen can be reached, passing the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
	private Toast toast = null;
	/**
	 * Tint for the active controls. applyToolbarColor replaces it: onCreate calls that with -1 and
	 * onToolbarSwatchReady with the muted swatch color. This initial value therefore applies only
	 * until one of those calls runs, or stays if no toolbar theme resolves.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for inactive indicators, such as sequential shuffle and repeat off. applyToolbarColor
	 * derives it from primaryColor through ThemeUtils.getInactiveColor when a toolbar theme
	 * exists, and otherwise sets it equal to primaryColor.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Background of the music_controls layout, set only when onToolbarSwatchReady gets a vibrant
	 * color other than -1.
	 */
	private int toolbarColor;

	/**
	 * Looked up lazily by id, both here and in updatePlayPauseButtons. Exactly one of play and
	 * pause is visible at a time once updatePlayPauseButtons has run.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached title view. playTrackAt and onStop set it to null. updateSeekBar treats null as a
	 * signal to fetch the now-playing text from the service once, and setTrackTitle then finds the
	 * view again.
	 */
	private TextView trackTitleView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Taken from the binder in onServiceConnected. Only onDestroy clears it, so after onStop
	 * unbinds it still points at the last connected service object. Every use in this class checks
	 * it for null first.
	 */
	private AudioService audioService;
	/**
	 * Becomes true only in onServiceConnected and false on disconnect or in onStop. playTrackAt
	 * uses it to choose between binding and refreshing the slider.
	 */
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop. It stops onStart from binding a second time while
	 * an earlier bind from playTrackAt or onStart is still waiting for its callback. onStop
	 * unbinds when either this flag or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * The list this screen shows. It is replaced whole by the PLAYLIST_LOADED and
	 * PLAYLIST_EXPANDED broadcasts, and by the service's own instance in onServiceConnected when
	 * both describe the same list. Until then it can be null, and most methods check for that.
	 */
	private Playlist playlist;
	int appNameId = -1;
	private PlayerType podcastPlayMode = PlayerType.STREAM;
	/**
	 * Sound request awaiting a permission answer: 1 ringtone, 2 notification, 3 alarm, matching
	 * the switch in setSoundWithPermission, or -1 for none. Every refusal, cancel and permission
	 * result resets both fields to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * When true, the first track starts once the service and the playlist are both ready.
	 * onServiceConnected and updateAdapter each clear it after acting, so playback starts at most
	 * once per set.
	 */
	private boolean pendingRefresh;
	/**
	 * Whether the options menu keeps the refresh item. It is true when the playlist comes from
	 * expandable sources, and it survives recreation through the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show refresh progress that arrived before the menu item existed.
	 * onCreateOptionsMenu replays it through showRefreshAction after it looks up the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Feature switches for the context menu entries and the share action. Each starts true, and
	 * the menu builders and handlers check them before adding or acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private SeekBar seekBar;
	/**
	 * Cache service object from cacheConnection. Context menu download, delete and reset actions
	 * call it directly when it is set, and otherwise fall back to started intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set from the return value of bindService in onStart, set again on connect, and cleared on
	 * disconnect and in onStop. This keeps onStart from binding twice and lets onStop unbind only
	 * what was bound.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Background pass that reconciles cache entries with the playlist. A new one starts on every
	 * cache connection, and onStop cancels it.
	 */
	private CacheStatusTask cacheTask;
	/**
	 * True when the track arrays contain expandable entries. In that case the playlist comes from
	 * the playlist manager, onRestart reloads or expands it, and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * State of the track info dialog (id 2). It is saved in onSaveInstanceState and restored in
	 * onCreate, so the dialog can be filled again after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Task fetching metadata behind progress dialog 3. Cancelling that dialog, showTrackInfo and
	 * onDestroy all drop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty. isNewBadHtml compares against it
	 * so that asking again for the same stream skips the network fetch. It is volatile because a
	 * task callback can write it through showTrackInfo.
	 */
	volatile String lastBadHtml;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched. The listeners compare their own item to this field
	 * by identity, so setting it to null discards any late result.
	 */
	AudioItem trackItem;
	private CacheLoader pendingLoader;
	/**
	 * Set true when the system asks to retain an instance across a configuration change, and reset
	 * in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * On connect, reconciles the screen's playlist with whatever the service already holds,
	 * without starting playback unless pendingRefresh asks for it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// The slider can be enabled only now that audioService is non-null.
			updateSeekBar();
			// If the service is already paused on this playlist on connect, the elapsed time starts
			// blinking right away, as it does on a Paused broadcast.
			if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// The service has no tracks yet, so it gets this playlist with autoplay off.
					// Nothing starts playing.
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
						// No playlist in the audio service yet
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						// Same list already in the service: the screen adopts the service's
						// instance, so both share one current index and player state, and the
						// adapter is pointed at it. A different list in the service is left
						// untouched.
						if (playlist.isSameAs(audioServicePlaylist)) {
							playlist = audioServicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					}
					// A refresh requested before the service connected starts track 0 now.
					if (pendingRefresh) {
						// Play first track
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}
			// Both modes are read back from the shared preferences, so the indicators match what
			// setRepeatMode and setPlaylistMode last stored.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Each connect asks the cache to load its state file and then starts a fresh CacheStatusTask,
	 * which needs both owner.playlist and the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCacheLoad("Audio221685_cache.dat");
			cacheTask = new CacheStatusTask();
			cacheTask.owner = Audio221685.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
	/**
	 * Blinks the elapsed time while playback is paused. The Paused broadcast and a paused state
	 * found on connect start it. Stopped, Playing, Preparing and onStop stop it, and each stop is
	 * followed by forcing the text visible so it is never left hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after it is applied. Starting from false, the first tick hides
				// the text, the second shows it, and so on.
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created when the activity object is built on the main thread, so Runnables posted here from
	 * task callbacks run on that thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second. It reposts itself only while the service reports playing,
	 * so the loop ends on pause or stop, and updateSeekBar restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// getPosition returns -1 when there is no position, and the time then
					// reads "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					// Only this check keeps the loop going; a paused service ends it after one
					// last update.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
	 * instance state, and the stop handling compares it with the no_track string to decide whether
	 * to clear the title.
	 */
	private String statusText;

	/**
	 * Returns the Analytics event key for this activity
	 *
	 * @return The Analytics event key for this activity
	 */
	private static String getEventKey() {
		// "Audio" lower-cased plus "_event" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the description text for the specified audio item
	 *
	 * @param item The audio item
	 * @return The description text for the specified audio item
	 */
	private String getItemDescription(AudioItem item) {
		// The description is built from the title, an optional parenthesised list of artist, album
		// and year, and a shareable uri, then put into the listening_to format string. For
		// example, title "T", artist "A", no album, no year and no shareable uri give "T (A)".
		// With an empty title only the uri is used, and nothing else is added.
		String description = "";
		if (item != null) {
			description = item.title;
			if (description == null || description.length() <= 0) {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					description = item.uri;
				} else {
					description = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// The parentheses appear only when at least one part is present, and commas go
				// only between present parts. Album "B" with year "Y" and no artist gives " (B,
				// Y)".
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				// Reached only in the branch with a title, so a uri already used as the whole
				// description is never appended twice.
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Updates UI elements to set the text of the total time
	 *
	 * @param totalTimeText The text to show as the total time
	 */
	private void setTotalTimeText(String totalTimeText) {
		// Looks up the view lazily and does nothing when the inflated controls lack it.
		// setCurrentTimeText and setTrackTitle follow the same pattern.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Updates UI elements to set the text of the current time
	 *
	 * @param currentTimeText The text to show as the elapsed time
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Updates UI elements to set the text for the specified track title
	 *
	 * @param title The text for the track title
	 */
	private void setTrackTitle(String title) {
		// Recorded before the view lookup, so the text still reaches onSaveInstanceState when the
		// view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Returns a localized name of the specified sound type
	 *
	 * @param type The sound type
	 * @return a string naming the specified sound type
	 */
	private String getSoundTypeName(int type) {
		// Only RingtoneManager's ringtone, notification and alarm types have names here; any other
		// value throws IllegalArgumentException. setItemAsSound and the permission callbacks pass
		// only these three constants.
		String type_name;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				type_name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type_name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				type_name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return type_name;
	}

	/**
	 * Starts the playlist manager to expand the playlist
	 */
	private void expandPlaylist() {
		Intent intent;

		// The empty playlist built below is handed to the manager through a static setter before
		// the service starts, and the service fills it from the resource arrays named in the
		// extras. Completion comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
		// Both hide the refresh progress shown at the end of this method.
		intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221685_PlaylistManager.class);

		// Create empty temporary playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio221685/playlist_698220_495624_221685";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist temp_playlist = builder.build();

		// Must happen before startService, because the manager works on the playlist set here.
		Audio221685_PlaylistManager.setPlaylist(temp_playlist);

		// Track files
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221685_track_files);

		// Track titles
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221685_track_titles);

		// Track descriptions
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221685_track_descriptions);

		// Track types
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221685_track_types);

		// Filename where data for complete playlist gets saved
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221685_playlist.json");

		// Whether to save playlist automatically after expanding it
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start expanding playlist, upon completion a broadcast will be sent
		startService(intent);
		// Progress is shown, or deferred until the menu exists, while the expansion runs.
		showRefreshAction();
	}

	/**
	 * Updates the shuffle indicator
	 *
	 * @param shuffleMode The shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE only recolors the current drawable with the primary tint; every other mode
			// resets the drawable and uses the secondary tint.
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Updates the repeat indicator
	 *
	 * @param repeatMode The repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK swaps in the repeat-one icon. OFF and any other value use the secondary
			// tint; ONE_TRACK and ALL_TRACKS end with the primary tint.
			switch(repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Shows either the play or the pause button
	 *
	 * @param playing Whether playback is running; the pause button is only shown if this playlist is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when the service is playing and holds this playlist. If the service
		// is playing another list, this screen shows Play.
		boolean showNow = (playing && isPlaylistPlaying()) ? true : false;

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showNow) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showNow) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the player UI elements to indicate the track slider position
	 */
	private void updateSeekBar() {
		// Looks the slider up again on every call, since onStop sets seekBar to null. It is
		// enabled only while the service holds this playlist, and otherwise stays disabled.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// trackTitleView is null right after playTrackAt or onStop, so the title is
					// taken from the service once after each of those.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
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
					// The one-second poll starts only while playing; when paused, the slider shows
					// the position read above and stays there.
					if (audioService.isPlaying()) {
						// Update track slider
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Not prepared yet: the slider sits at 0 and its max keeps its previous value.
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on every call, and it reads the fields at
				// callback time rather than values captured here.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress,
							boolean fromUser) {
						// Calls to setProgress from progressUpdater and the receivers report
						// fromUser as false, so only a drag by the user seeks. The time text still
						// follows the drag when another playlist is playing, but no seek is sent.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Plays the track at the specified index in the current playlist
	 *
	 * @param index The index of the track to play
	 */
	private void playTrackAt(int index) {
		// Set play position in playlist
		if (playlist != null) {
			// The index is stored even when the steps below find no item or no service, so the
			// list still marks the chosen track.
			playlist.setCurrentIndex(index);
		}
		// Retrieve audio item to play
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// Have audio service play the item
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next updateSeekBar refresh the title from the
			// service.
			trackTitleView = null;

			// Bind service if necessary
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Start updating the track slider
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns whether this is a telephone device
	 *
	 * @return Whether this is a telephone device
	 */
	private boolean isPhoneDevice() {
		// A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
		// without one. The result hides the ringtone menu entry and rejects ringtone requests.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
	}

	/**
	 * Returns the player repeat mode
	 *
	 * @return The current repeat mode used by a player
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The preferences file is shared with getShuffleMode, setRepeatMode and setPlaylistMode.
		// Because getString supplies OFF as the default, valueOf never yields null here; it throws
		// IllegalArgumentException for an unknown stored name. So the fallbacks below run only
		// when getSharedPreferences returns null. getShuffleMode follows the same scheme with
		// SEQUENTIAL.
		Playlist.RepeatMode repeat_mode = null;
		SharedPreferences settings = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeat_mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// Fallback order: the playlist field, then the service, then OFF.
		if (repeat_mode == null) {
			if (playlist != null) {
				repeat_mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeat_mode = audioService.getRepeatMode();
				} else {
					repeat_mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeat_mode;
	}

	/**
	 * Returns the playlist shuffle mode
	 *
	 * @return The current shuffle mode used by a playlist
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle_mode = null;
		SharedPreferences settings = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffle_mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffle_mode == null) {
			if (playlist != null) {
				shuffle_mode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle_mode = audioService.getShuffleMode();
			} else {
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle_mode;
	}

	/**
	 * Shows the progress of the refresh action, or marks it to be shown once the menu is ready
	 */
	void showRefreshAction() {
		// With the menu item present it is handed to the support helper at once. Otherwise the
		// flag makes onCreateOptionsMenu call back here after it has looked up the item.
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hides the progress of the refresh action
	 */
	void hideRefreshAction() {
		// The flag is cleared even when there is no item, so a later menu creation will not
		// restart the progress.
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sets up the track list with the current playlist
	 */
	void updateAdapter() {
		// The adapter is created once with this screen as item-click and context-menu listener,
		// and is given the new playlist on later calls. The list then scrolls to the listIndex
		// that saveListState stored.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221685));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// listIndex defaults to 0, so a first visit starts at the top.
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Autoplay after a refresh happens only when the service is stopped, or paused on
			// another playlist. A playing service, or one paused on this list, is left alone. The
			// flag is cleared either way.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Saves the state of the track list in this activity
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// that is stored as 0. The player state and current track are saved alongside, and
			// commit writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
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
	 * Returns whether this playlist is the one in the audio service
	 *
	 * @return Whether this playlist is the one in the audio service
	 */
	private boolean isPlaylistPlaying() {
		// "Playing" here means only that the service holds a playlist isSameAs this one, whatever
		// its actual state. The receiver, the controls and updateSeekBar all use this as their
		// gate.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) ? true : false;
	}

	/**
	 * Updates the player repeat mode
	 *
	 * @param repeatMode The repeat mode
	 * @param message A message to show, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, to the playlist, to the indicator and to the shared
		// preferences. A toast appears only for a non-empty message, which the indicator clicks
		// supply and the menu items do not.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Updates the playlist shuffle mode
	 *
	 * @param shuffleMode The shuffle mode
	 * @param message A message to show, or null
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Switching to SEQUENTIAL only changes the mode fields and does not reorder either list
		// here.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when its order differs from this
				// playlist's. When onServiceConnected made both the same object, the shuffle above
				// already reordered it and is not repeated. With no playlist field, the service's
				// list is always shuffled.
				boolean updateSettings = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (updateSettings) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Sets the audio file at the specified index as a sound of the device
	 *
	 * @param index The index of the audio file to set as the sound
	 * @param type The sound type
	 */
	private void setItemAsSound(int index, int type) {
		// Checks run in order: external storage mounted, playlist present, index valid, not a live
		// stream, no ringtone on a device without a phone. Each failure shows its own toast. On
		// success the item, the playlist folder and the type go to SetRingtoneService, whose
		// outcome comes back as RINGTONE_SET or ERROR broadcasts.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns whether the app may change system settings. Before Marshmallow this is always allowed
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Sets the audio file at the specified index as a sound, asking for the storage permission first if needed
	 *
	 * @param sound_type Specifies the kind of sound to set (1 ringtone, 2 notification, 3 alarm)
	 * @param index The index of the audio file to set as the sound
	 */
	private void setSoundWithPermission(int sound_type, int index) {
		// The request code equals the sound type, so onRequestPermissionsResult maps the answer
		// back to a type, while pendingIndex supplies the track the callback cannot carry. When a
		// rationale is due, a confirm dialog comes first.
		pendingType = sound_type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio221685.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound_type);
			}
		} else {
			// With the permission already held, the sound is set at once. A type outside 1 to 3
			// does nothing, and the pending fields are cleared in every case.
			switch(sound_type) {
				case 1:
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the user to grant WRITE_SETTINGS in the system settings so the sounds can be changed
	 */
	private void requestWriteSettingsPermission(int sound_type, int index) {
		// The pending fields are set before the dialog, so onActivityResult can resume the same
		// request once the settings screen returns.
		pendingType = sound_type;
		pendingIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this package with request code 50.
								// onActivityResult checks canWriteSettings again rather than
								// trusting the result code.
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);
	}

	/**
	 * Displays a confirmation dialog with the specified message
	 *
	 * @param message The message to display with this confirmation dialog
	 * @param listener The listener handling the button choices
	 * @param cancel_listener The listener handling cancellations
	 *
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener) {
		// Callers treat BUTTON_POSITIVE as consent, and treat any other button or a cancel as
		// refusal, which clears pendingType and pendingIndex.
		android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
		builder.b(message)
			.a(listener)
			.b(listener)
			.a(cancel_listener)
			.b()
			.show();
	}

	/**
	 * Displays the specified message in a toast
	 *
	 * @param message The message to display
	 */
	private void showMessage(String message) {
		// One Toast is reused, so a new message replaces the text of the one on screen instead of
		// queuing behind it.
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
	 * Applies the specified color, or the toolbar theme's color if -1, to the player controls
	 */
	private void applyToolbarColor(int color) {
		// -1 selects the toolbar theme's text color. When no toolbar theme resolves, primaryColor
		// keeps its previous value.
		if (color == -1) {
			// No color given so use the color of the toolbar theme
			int toolbar_theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme_id != 0) {
				android.content.res.Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbar_theme_id);
				int default_toolbar_color = ThemeUtils.getTextColor(theme);
				primaryColor = default_toolbar_color;
			}
		} else {
			primaryColor = color;
		}
		// Without a toolbar theme, the secondary tint equals the primary one.
		secondaryColor = primaryColor;
		int toolbar_theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme_id != 0) {
			android.content.res.Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbar_theme_id);
			int secondary_toolbar_color = ThemeUtils.getInactiveColor(theme, primaryColor);
			secondaryColor = secondary_toolbar_color;
		}
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators get the secondary tint here whatever their mode. updateShuffleIndicator
		// and updateRepeatIndicator apply the primary tint for active modes when they next run.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeaIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeaIndicator != null) {
			repeaIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Saves the playlist to disk
	 */
	private void savePlaylist() {
		// Uses the same file name as expandPlaylist and loadPlaylist. The playlist is passed
		// through the static setter before the service starts.
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.action.SAVE", null, this, Audio221685_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221685_playlist.json");
		Audio221685_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Loads the playlist from disk
	 *
	 * @param max_age_millisecs Files older than the specified age are not loaded
	 */
	private void loadPlaylist(long max_age_millisecs) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver expand the playlist. onCreate and onRestart pass 24*60*60*1000 =
		// 86,400,000 ms, one day. onCreate passes 0 while track info state is being restored.
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.action.LOAD", null, this, Audio221685_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221685_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
		startService(intent);
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions are ignored. Valid clicks start the track through playTrackAt, which
		// does nothing until the service is connected.
		if (index >= 0) {
			playTrackAt(index);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id encodes the action and the item id encodes the track index;
		// onContextItemSelected decodes both. This method adds groups 1 to 4 and 6 only, while the
		// handler also accepts groups 11 to 19.
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);

			// Populate title
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track Info
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also depends on the device having a phone; isPhoneDevice is
			// checked again when the sound is set.
			if (ringtoneEnabled && isPhoneDevice()) {
				// Ringtone
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				// Notification sound
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				// Alarm sound
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				// Share
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index that onCreateItemContextMenu set for every entry.
		// Groups not listed below fall through to the superclass with handled still false.
		int id = item.getItemId();
		boolean handled = false;
		// The menu item id is the track index, added by onCreateItemContextMenu. -1 is left to the
		// superclass.
		if (id != -1) {
			switch(item.getGroupId()) {
				case 1: // Ringtone
					// A disabled feature still counts as handled, so the superclass never sees
					// these groups.
					if (ringtoneEnabled) {
						// WRITE_SETTINGS is checked before the storage permission;
						// setSoundWithPermission then handles the storage request.
						if (canWriteSettings()) {
							setSoundWithPermission(1, id);
						} else {
							// Ask for the WRITE_SETTINGS permission
							requestWriteSettingsPermission(1, id);
						}
					}
					handled = true;
					break;
				case 2: // Notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					handled = true;
					break;
				case 3: // Alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					handled = true;
					break;
				case 4: // Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String shareText = getItemDescription(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// onPrepareDialog for id 3 reads trackItem to choose and start a fetch
							// task, so the item must be set before showDialog.
							trackItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11: // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// With the cache bound, the download is asked for directly. Otherwise
							// a DOWNLOAD intent with the AUTOPLAY extra starts the cache service.
							// Live streams and non-downloadable items are skipped on both paths.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12: // Download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 13: // Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case 14: // Play cached
					playTrackAt(id);
					getEventKey();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15: // Play from beginning
					playTrackAt(id);
					getEventKey();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16: { // Pause
					boolean isPaused = false;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						// Pause, and Stop below, act only on the track that is current in this
						// playlist while the service holds it; for any other track nothing is
						// sent.
						isPaused = (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id)) ? true : false;
						if (isPaused) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// have audio service pause
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				}
				case 17: { // Stop
					boolean isStopped = false;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						isStopped = (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id)) ? true : false;
						if (isStopped) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// have audio service stop
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				}
				case 18: { // Reset
					// The current track seeks to 0, and its stored cache position is reset too
					// when the cache is bound. Any other track is reset only through the cache
					// service. The list is redrawn only when something was reset.
					boolean reset = false;
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean currentTrack = (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id)) ? true : false;
						if (currentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getItemUri(id), 0);
							}
							reset = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getItemUri(id), 0);
								reset = true;
							}
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
				case 19: // Delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Hands the specified playlist to the audio service, keeping the current track if it is in both playlists
	 *
	 * @param newPlaylist The playlist to hand to the audio service
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Gives the service a replacement for the list it holds while keeping its place. When the
		// service has no playlist, the new one is handed over directly without copying state. With
		// a service playlist, the player state is always copied into the new one before the
		// hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service's list equals the old playlist field, the index is not searched
				// for. When it equals neither the old list nor the new one, the method returns and
				// the service keeps its own list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept when its item there still matches the playing
					// item. Otherwise the playing item is looked up in the new list by object,
					// then by uri. For example, a playing uri at position 4 of the new list gives
					// index 4. An index of -1 that no search resolves leaves the new list's
					// current index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Look up the current item in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the state keeps the new list's play or pause marks in line with what the
				// service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Processes broadcasts from AudioCacheService
		 *
		 * @param context The context for the broadcast
		 * @param intent The intent for the broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Processes broadcasts from the AudioService
		 *
		 * @param context The context for the broadcast
		 * @param intent The intent for the broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds another playlist, so this screen
			// does not show progress or titles for a list it is not showing.
			if (isPlaylistPlaying()) {
				if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
					intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
					// The STATE extra must be present and name a PlaybackState; valueOf throws
					// otherwise.
					switch(AudioService.PlaybackState.valueOf(state)) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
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
							// On stop the title is cleared, unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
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
					}
					// The list is redrawn after every state change, so the rows' play state
					// follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						// With the service stopped and a title other than no_track on screen, a
						// non-empty new text is turned into "", which blanks the title.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Called from PlaylistManager broadcasts: loaded and expanded results replace the
			// playlist, a missing saved file starts an expansion, and expansion errors hide the
			// refresh progress.
			String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it asks whether the service
				// held nothing or held the old list. Only then does the service get the new list
				// after the adapter update.
				boolean servicePlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) ? true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist temp_playlist = Audio221685_PlaylistManager.getPlaylist();
				if (temp_playlist != null) {
					playlist = temp_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back to disk after its modes are reapplied.
					savePlaylist();
					if (servicePlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Start updating the track slider
					updateSeekBar();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file fit the max age, so the playlist is built again from its sources.
				expandPlaylist();
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean servicePlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) ? true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist temp_playlist = Audio221685_PlaylistManager.getPlaylist();
				if (temp_playlist != null) {
					playlist = temp_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (servicePlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING is acted on.
					PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);
					switch(playlist_status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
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

	/**
	 * Runs over the playlist in the background, reading the owner's fields from that thread. Each
	 * pass clears the cached flag of files that are gone, starts queued downloads, and sets the
	 * playing item's cache state. It returns whether anything changed, so onPostExecute can redraw
	 * the list.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
		Audio221685 owner;

		@Override
		protected Object doInBackground(Object[] inParams) {
			boolean update_ui = false;
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			if (playlist != null && owner.audioCacheService != null) {
				// keepCached comes from CachePolicy.isStorageAvailable and streamOnly from
				// CachePolicy.isAutoDownloadEnabled; both are read once per pass.
				boolean keepCached = CachePolicy.isStorageAvailable();
				boolean streamOnly = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean servicePlaylistPlaying = (playlist.isSameAs(audioService.getPlaylist())) ? true : false;
					// When another playlist is playing, items are matched against AudioItem.empty()
					// instead of a real item.
					AudioItem currentItem = servicePlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (owner.audioCacheService.hasItem(uri)) {
								boolean fileExists;
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// When keepCached is false, fileExists is false for every
									// entry, so each cached item loses its cached flag in that
									// pass.
									if (keepCached && owner.audioCacheService != null && uri != null && uri.length() > 0) {
										File file = new File(owner.audioCacheService.getFilePath(uri));
										fileExists = file.exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										// The cached file is gone, mark it as not cached anymore
										owner.audioCacheService.setItemCached(uri, false);
										update_ui = true;
									}
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// QUEUED items are downloaded without autoplay only when
								// streamOnly is true. Live streams and non-downloadable items stay
								// queued.
								if (streamOnly && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri, false, false);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!servicePlaylistPlaying || !isCurrentItem)) {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									update_ui = true;
								}
							}
							// Runs whether or not the cache has an entry for the uri. A service
							// that is neither playing nor paused changes nothing.
							if (servicePlaylistPlaying && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
										update_ui = true;
									} else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
										update_ui = true;
									}
								} else if (audioService.isPaused()) {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									update_ui = true;
								}
							}
						}
					}
				} else {
					// Without a service, only file existence is checked and no play state changes.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri)) {
								boolean fileExists;
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (keepCached && owner.audioCacheService != null && uri != null && uri.length() > 0) {
										File file = new File(owner.audioCacheService.getFilePath(uri));
										fileExists = file.exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										// The cached file is gone, mark it as not cached anymore
										owner.audioCacheService.setItemCached(uri, false);
										update_ui = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(update_ui);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object outResult) {
			Boolean update_ui = (Boolean)outResult;
			// The list is redrawn only when the pass changed something and the list view exists.
			if (!isCancelled() && update_ui && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Called when the toolbar colors are ready
	 * @param vibrantColor The background color for the player controls, or -1 if not found
	 * @param mutedColor The color for the player controls, or -1 if not found
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		// A vibrant color of -1 leaves the controls background as it was. The muted color goes to
		// applyToolbarColor, where -1 means the theme color.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(mutedColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: controls and list views must exist before any playlist is built,
		// because updateAdapter needs recyclerView.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio221685_activity_title);

		int music_controls_layout_resID = R.layout.music_controls;
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(music_controls_layout_resID);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout, which
			// the findViewById calls below depend on.
			viewStub.setInflatedId(-1);
			View musicControls = viewStub.inflate();
			if (musicControls == null) {
				viewStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; it is used without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = ThemeUtils.resolve(this);
		}

		boolean gettingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch counts as in progress when a trackItem was saved, or when the info dialog
			// was showing.
			gettingInfo = (trackItem != null) ? true : showingTrackInfo;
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

		// The saved pendingRefresh is not restored; a recreated screen never autoplays on its own.
		pendingRefresh = false;
		boolean streamExists = false;
		// While the manager is already loading, its broadcast will deliver the playlist, so no new
		// load is sent. On a fresh start the expandable flags are recomputed, and refresh progress
		// is shown if an expansion is running.
		if (!Audio221685_PlaylistManager.isLoading(this)) {
			streamExists = Playlist.isExpandable(this, R.array.Audio221685_track_types, R.array.Audio221685_track_files);
			playlistExpandable = streamExists;
			if (streamExists) {
				// Load the expandable playlist, which gets expanded if it was not saved before
				needRefreshAction = true;
				// 24*60*60*1000 = 86,400,000 ms, so a saved file up to a day old is used. 0 is
				// passed while track info state is being restored.
				loadPlaylist(showingTrackInfo || gettingInfo ? 0 : 24*60*60*1000);
			} else {
				// Create the playlist immediately
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio221685/playlist_698220_495624_221685";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio221685_track_files, R.array.Audio221685_track_titles, R.array.Audio221685_track_descriptions, R.array.Audio221685_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				this.playlist = trackBuilder.build();
				updateAdapter();
			}
		} else {
			// After recreation the flags restored from the bundle are kept instead.
			if (savedInstanceState == null) {
				streamExists = Playlist.isExpandable(this, R.array.Audio221685_track_types, R.array.Audio221685_track_files);
				needRefreshAction = streamExists;
				playlistExpandable = streamExists;
			}
			if (Audio221685_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		podcastPlayMode = PodcastPreferences.getPlayerType(this);

		// Bind service to player
		if (!serviceBound && !serviceBindRequested) {
			// Binds without starting playback; onServiceConnected reconciles the playlists.
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns false when the service cannot be bound, leaving cacheBound false
			// so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register receiver for player broadcasts
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null. onStop unregisters them and
			// sets the fields to null, so every start registers them fresh.
			IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Create and register receiver for ringtone status
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Create and register receiver for playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Start updating the track slider
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable list, EXPANDED status triggers a new expansion and SAVED loads the
		// file with a one-day limit. Other statuses do nothing. Ads are refreshed only in this
		// branch.
		if (playlistExpandable) {
			// Check if playlist is either expanded or saved to disk
			AdManager.refresh();
			PlaylistStatus status = Audio221685_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs on every pause, so updateAdapter can restore the same scroll position later.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		// The order is save, cancel the cache task, unbind, stop blinking, unregister receivers,
		// then drop cached views.
		super.onStop();
		if (playlistExpandable) {
			// A second save is skipped while the manager is still writing.
			if (!Audio221685_PlaylistManager.isSaving(this)) {
				// Only save if not currently saving
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			// Stop the task that updates the cache status
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
	// Blinking stops with the screen and the time is left visible; onServiceConnected starts
	// it again after the next onStart rebinds while paused.
		if (blinkTimer != null) {
			blinkTimer.stop();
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
		// These views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the task and clearing trackItem means a late metadata result fails the
		// listeners' identity check and is dropped.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackItem = null;

		audioService = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// trackItem is saved only while a fetch is in progress; onCreate uses its presence to tell
		// that a fetch was under way.
		super.onSaveInstanceState(savedInstanceState);
		if (trackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the info dialog is showing. Otherwise the key
		// is left out, and onCreate reads the default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is forced into the toolbar when enabled and removed when not.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A progress request deferred by
		// showRefreshAction is replayed here once the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass variant takes the inflater and a false flag.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked submenu entries follow the saved modes. Any shuffle mode other than
		// SEQUENTIAL checks the on entry, and any repeat mode outside ONE_TRACK and ALL_TRACKS
		// checks off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub_menu = item.getSubMenu();
			if (sub_menu != null) {
				MenuItem subItem = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItem = sub_menu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = sub_menu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub_menu = item.getSubMenu();
			if (sub_menu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int submenuItemId;
				switch(repeatMode) {
					case ONE_TRACK:
						submenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						submenuItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						submenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = sub_menu.findItem(submenuItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog and id 3 the progress dialog shown while its data is
		// fetched; other ids go to the superclass.
		Dialog dialog = null;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView, so onPrepareDialog and
				// onSaveInstanceState can reach its text views and scroll view. Both the button
				// and a cancel clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
				dialog = builder.a()
								.a(trackInfoView)
								.a(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.a(
									new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
									}
								)
								.b();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and clears trackItem, so any result still arriving is
				// dropped. removeDialog discards the dialog, so the next showDialog(3) builds a
				// new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 fills its sections from the trackInfo fields, and dialog 3 starts the fetch
		// that later opens dialog 2 through showTrackInfo.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional section (artist, album, year, stream stats, description) shows its
				// heading, divider line and text only when its text is non-empty, and is hidden
				// completely otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// The restore of the scroll position is posted so it runs after
							// layout, when the restored offset can be reached.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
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
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				if (trackItem != null) {
					final AudioItem item = trackItem;
					// For a live stream whose uri matches lastBadHtml, the dialog opens at once
					// with the item's own data.
					if (item.type.isLiveStream()) {
						// A live stream's metadata is fetched only when its uri differs from
						// lastBadHtml. Otherwise the dialog opens with TrackMetadata.empty() and
						// shows the item's own title.
						if (isNewBadHtml(item.uri)) {
							AudioItem item_copy = item;
							trackItem = item_copy;
							MetadataFetchTask task = new MetadataFetchTask(new MetadataListener(this, item_copy));
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						AudioItem item_copy = item;
						trackItem = item_copy;
						TrackInfoTask.Listener listener = new AssetListener(this, item_copy);
						// Assets are read through a file descriptor and other items by uri. Both
						// tasks report to an AssetListener bound to this item.
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;
							try {
								String asset_path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A playlist folder is prefixed to the asset path: folder "audio"
								// and uri "a.mp3" give "audio/a.mp3". A null or empty folder
								// leaves the uri as it is.
								if (folder != null && !"".equals(folder)) {
									asset_path = folder + "/" + asset_path;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(asset_path);
								task.execute(assetFileDescriptor);
							} catch (IOException ie) {
								ie.printStackTrace();
								trackInfoTask = null;
								trackItem = null;
								if (handler != null) {
									handler.post(new ErrorPoster(this, item_copy));
								}
							}
						} else {
							FileTrackInfoTask task = new FileTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Reached when dialog 3 is shown without a trackItem; the posted runnable
					// closes it and reports the error.
					if (handler != null) {
						handler.post(new NoItemPoster(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not marked handled here go on to the superclass. This covers the two shuffle
		// entries, and the repeat entries when there is no playlist.
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.share) {
			String shareText = "";
			// While the service is prepared, the share text uses its now-playing text, skipping
			// the no_track placeholder, plus a shareable uri. Otherwise the current playlist
			// item's description is used, and the app name is the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					String defaultTitle = getString(R.string.no_track);
					if (!title.equals(defaultTitle)) {
						shareText = getString(R.string.listening_to, title);
					}
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null) {
					if (item1.hasShareableUri()) {
						// Have a link to a web address
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item1.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getItemDescription(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				// have audio service stop
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.goto_current_track) {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.refresh) {
			// Save the list position and expand the playlist again
			saveListState();
			// The list position is saved first, so updateAdapter can restore it when the expanded
			// playlist arrives.
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onClick(View view) {
		// Play hands this playlist to the service and sends its current index. Pause and stop go
		// to the service unchanged.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// have audio service pause
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// have audio service stop
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds another list, previous and next only move this playlist's
				// own index and redraw the rows; nothing plays.
				if (isPlaylistPlaying()) {
					// have audio service go back
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					// have audio service advance
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, each with a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
				// a toast at each step.
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio221685_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound types sent by setSoundWithPermission. An empty result, which
		// means the request was interrupted, or a denial does nothing.
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted for Ringtone
					setItemAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted for Notification
					setItemAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted for Alarm
					setItemAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending fields are cleared for every code, including codes passed to the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from requestWriteSettingsPermission. If writing is now allowed and a
		// request is pending, it continues to the storage permission step; otherwise the request
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setSoundWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean isNewBadHtml(String newHtml) {
		// A null uri returns false, so no metadata fetch starts for it.
		boolean isNew = (newHtml != null && !newHtml.equals(lastBadHtml)) ? true : false;
		return isNew;
	}

	/**
	 * Shows the track information in a dialog
	 *
	 * @param item An AudioItem object describing the track
	 * @param metadata A TrackMetadata object describing the track
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		// May be called from a task callback, so the work is posted to the main-thread handler.
		// The fetch fields are cleared first, so the listeners reject any further result.
		final AudioItem itemToUse = item;
		final TrackMetadata metadataToUse = metadata;
		// Once trackItem is null, the listeners' identity check fails for every later result.
		trackInfoTask = null;
		trackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The comparison uses identity, so only the exact object returned by
					// TrackMetadata.empty() counts as empty. An empty result shows the item's own
					// title and no stream stats.
					if (metadataToUse == null || metadataToUse == TrackMetadata.empty()) {
						trackInfoTitle = itemToUse.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						String nowPlaying = metadataToUse.getSongTitle();
						// A song title that is present goes below the item title after two line
						// separators, for example "T", a blank line, then "Song".
						if (nowPlaying.length() > 0) {
							trackInfoTitle = itemToUse.title + lineSeparator + lineSeparator + metadataToUse.getSongTitle();
						} else {
							trackInfoTitle = itemToUse.title;
						}
						// A status of 0 reads as offline, and any other value as online. Listener
						// counts and bitrate follow on separate lines.
						trackInfoShoutcast = ((metadataToUse.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
									getString(R.string.metadata_current_listeners, Integer.valueOf(metadataToUse.currentListeners), Integer.valueOf(metadataToUse.uniqueListeners)) + lineSeparator +
									getString(R.string.metadata_peak_listeners, Integer.valueOf(metadataToUse.peakListeners)) + lineSeparator +
									getString(R.string.metadata_max_listeners, Integer.valueOf(metadataToUse.maxListeners)) + lineSeparator +
									getString(R.string.metadata_bitrate, Integer.valueOf(metadataToUse.bitrate));
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemToUse.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// An empty result for a live stream records its uri, so the next info request
					// for the same stream skips the fetch.
					if ((metadataToUse == null || metadataToUse == TrackMetadata.empty()) && itemToUse.type.isLiveStream()) {
						lastBadHtml = itemToUse.uri;
					}
				}
			});
		}
	}

	/**
	 * Closes the progress dialog and reports that no item was selected
	 */
	private class NoItemPoster implements Runnable {
		Audio221685 myActivity;

		NoItemPoster(Audio221685 activity) {
			myActivity = activity;
		}

		@Override
		public void run() {
			Audio221685 activity = myActivity;
			if (activity != null) {
				activity.removeDialog(3);
				Toast toast = Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				if (toast != null) {
					toast.show();
				}
			}
		}
	}

	/**
	 * Closes the progress dialog and reports an error when the track information cannot be read
	 */
	private class ErrorPoster implements Runnable {
		Audio221685 myActivity;
		AudioItem item;

		ErrorPoster(Audio221685 activity, AudioItem info) {
			myActivity = activity;
			item = info;
		}

		@Override
		public void run() {
			Audio221685 activity = myActivity;
			if (activity != null) {
				activity.removeDialog(3);
				Toast toast = Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				if (toast != null) {
					toast.show();
				}
			}
		}
	}

	/**
	 * A listener class to handle results of reading playlist items
	 */
	private class AssetListener implements TrackInfoTask.Listener {
		/**
		 * Used for both the asset and the file info tasks, not only for assets.
		 */
		Audio221685 myActivity;
		AudioItem item;

		AssetListener(Audio221685 activity, AudioItem info) {
			myActivity = activity;
			item = info;
		}

		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			// Identity check on the item. Cancelling the progress dialog and showTrackInfo both
			// null trackItem, so a late result from a cancelled or replaced task is dropped
			// here and never opens the info dialog.
			if (item == myActivity.trackItem) {
				// Task has not been cancelled, show metadata
				myActivity.showTrackInfo(item, metadata);
			}
		}
	}

	/**
	 * A listener class to handle obtaining metadata about a Shoutcast or Icecast stream
	 */
	private class MetadataListener implements TrackInfoTask.Listener {
		/**
		 * Used for live streams, whose metadata comes from MetadataFetchTask.
		 */
		Audio221685 myActivity;
		AudioItem item;

		MetadataListener(Audio221685 activity, AudioItem info) {
			myActivity = activity;
			item = info;
		}

		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			// Same identity rule as AssetListener: a stream metadata result counts only while its
			// item is still the activity's current trackItem.
			if (item == myActivity.trackItem) {
				// Task has not been cancelled, show metadata
				myActivity.showTrackInfo(item, metadata);
			}
		}
	}
}
