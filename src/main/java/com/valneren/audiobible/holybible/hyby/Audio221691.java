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
import android.graphics.Color;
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
import android.support.v7.app.c;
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
 * Acts as the click listener for the control buttons and as both the row-click and the
 * row-context-menu listener of the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio221691 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Activity parent checker
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// Activity first run
	private static boolean firstRun = true;

	// Views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu items
	private MenuItem refreshMenuItem;

	// State
	private boolean startProgressWhenReady;
	/**
	 * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh menu item when
	 * this is set and removes it otherwise.
	 */
	private boolean needRefreshAction;

	// Track info
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied
	 * by a posted scroll when the dialog is prepared.
	 */
	int trackInfoScrollY;
    /**
     * Last live-stream URI or error text for which no metadata could be had; hasNewBadHtml
     * compares against it so the same stream is not fetched again. It is volatile because
     * callbacks that write it may run on another thread.
     */
    volatile String lastBadHtml;

	// Helpers
	boolean showingTrackInfo;

	// Resources
	private Playlist playlist;
	private CacheLoader playlistLoadTask;
    private CacheSyncTask cacheSyncTask;
	/**
	 * When true, the next service connection or playlist view refresh starts playback from track 0
	 * and then clears the flag; onCreate resets it to false.
	 */
	private boolean pendingReload;
	private PlayerType podcastMode = PlayerType.STREAM;

    // Theme colors
    private int toolbarColor;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

	// Service binding
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart, so it is true as soon as binding is
     * requested, before cacheConnection reports the connection.
     */
    private boolean cacheServiceBound;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested marks a bindService
	 * call still waiting, so onStart does not bind twice and onStop still unbinds a pending
	 * request.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// Service connection
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Order matters here: the service reference is taken first, then the seek bar and blink
		// state are synced, then the two playlists are reconciled, and only then can a pending
		// reload start playback, because playTrackAt needs both the service and the playlist.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the AudioService, cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A service paused on this playlist starts the blinking time; the playing, stopped and
			// preparing states stop it in AudioServiceReceiver.
			if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Change the audioService's playlist to match the activity's playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this activity's playlist; a service already holding a
                // different non-empty playlist is left alone so playback started from elsewhere
                // goes on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                	// The service doesn't know about this playlist, so feed it to the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {

					// The service knows about this playlist, and we can use the service's version
                	playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
                if (pendingReload) {
                    playTrackAt(0);
                    pendingReload = false;
                }
			}
            // The indicators are drawn from the stored preferences, not from either playlist, so
            // they match what getShuffleMode and getRepeatMode report.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService field keeps the old instance, so checks
            // for audioService != null still pass until onDestroy clears it.
            serviceBound = false;
		}
	};

    /**
     * On connection it asks the cache service to load the saved cache file and then starts a fresh
     * CacheSyncTask to bring the cache entries in line with the playlist; onStop cancels that
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioCacheService, cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCacheLoad("Audio221691_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio221691.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

	// UI
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	/**
	 * Holds the visibility the blinker will apply on its next run, flipped each time it runs.
	 */
	private boolean blinkVisible = false;

	private int lastRotation = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
	 */
	private boolean retainingInstance;
    /**
     * Decides whether the playlist comes from the playlist manager service (load, expand, save) or
     * is built directly from resource arrays; it is also saved and restored with the instance
     * state.
     */
    private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored, and compared with the no_track string by the broadcast receiver.
	 */
	private String statusText;

	// State and appearance
	int themeResId = -1;
	/**
	 * These starting colours are replaced by applyToolbarTheme, which onCreate calls before any
	 * indicator is drawn.
	 */
	private int tintColor = -536870913;
	private int defaultIconColor = -536870913;

	/**
	 * Builds its result from fixed parts: "Audio" lower-cased, joined with "_" and "event", gives
	 * "audio_event".
	 */
	private static String getEventName() {
		String className = "Audio".toLowerCase();
		return className + "_" + "event";
	}

	/**
	 * True whenever the service's playlist is the same as this activity's by isSameAs, whether or
	 * not anything is actually playing; most screen updates from the service are gated on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds "title (artist, album, year)" using only the non-empty parts, so title "Intro" with
	 * artist "Choir" and album "Set A" gives "Intro (Choir, Set A)", and with album alone gives
	 * "Intro (Set A)". A shareable URI is then appended after a space. With no title the URI alone
	 * is the label and nothing is appended; a null item gives an empty label. The label is always
	 * wrapped in the listening_to string.
	 */
	private String formatTrackLabel(AudioItem item) {
		String label;
		if (item != null) {
			label = item.title;
			if (label != null && label.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = label + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear) {
						details = details + year;
					}
					label = details + ")";
				}
				if (item.hasShareableUri()) {
					if (label.length() > 0)
						label = label + " ";
					label = label + item.uri;
				}
			}
			else {
				String path = item.uri;
				if (path != null && path.length() > 0)
					label = item.uri;
				else
					label = "";
			}
		}
		else {
			label = "";
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Stores the text first so it survives even when the title view cannot be found yet, then
	 * looks up and caches the view; onStop and playTrackAt null the cache so the view is found
	 * again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the view up once and caches it; unlike the title and seek bar, this cache is never
	 * reset in onStop.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when the caller reports playing and
	 * this activity's playlist is the one in the service, play in every other case, including
	 * playback of another screen's list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Get shuffle mode so that we always have a valid mode
	private Playlist.ShuffleMode getShuffleMode() {
		// The stored name decides the mode and defaults to SEQUENTIAL when nothing is stored;
		// Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
		// The playlist and service fallbacks below are reached only when no preferences object is
		// returned.
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String playlistModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeValue);
		}

		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * SHUFFLE keeps whatever drawable the button already has and only applies tintColor;
	 * SEQUENTIAL and any other mode reset the shuffle icon and use the inactive defaultIconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {

			// Set the icon
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist separately, because
	 * they may be different objects, then redraws the indicator, stores the mode and shows a toast
	 * only for a non-empty message; menu calls pass null and so stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

		// Set the activity's playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the audio service's playlist
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service copy is shuffled only when it is not already in the same order as the
			// activity's list, so a shared or matching order is not reshuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save the mode so it can be restored immediately
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this reads the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same lookup as getShuffleMode with OFF as the default; an unknown stored name makes valueOf
	 * throw, and the fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
		}

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * OFF uses the plain repeat icon in the inactive colour, ONE_TRACK switches to the repeat-one
	 * icon in the tint colour, and ALL_TRACKS uses the plain icon in the tint colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {

			// Set the icon
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service takes the mode through its own setter while the activity's playlist gets the
	 * field set directly; the mode is then stored with a synchronous commit like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save the mode so it can be restored immediately
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Puts an empty playlist carrying the name, current modes and owner class into the manager's
	 * static current-playlist slot before starting the service, then asks it to expand using the
	 * track resource arrays. The manager answers with PLAYLIST_EXPANDED or ERROR, and
	 * PlaylistManagerReceiver stops the refresh animation started at the end of this method.
	 */
	private void expandPlaylist() {

		// Start the playlist manager service to expand the playlist
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221691_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio221691/playlist_698220_495624_221691";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio221691_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221691_track_files);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221691_track_titles);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221691_track_descriptions);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221691_track_types);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221691_playlist.json");
		// The manager is asked to save the expanded playlist itself, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Indicate activity
		startRefreshAnimation();
	}

    /**
     * Type 1, 2 and 3 stand for ringtone, notification and alarm sound, and the type doubles as
     * the permission request code so onRequestPermissionsResult knows which sound to set. The
     * track index is kept in pendingTrackIndex because the answer arrives later; both fields
     * return to -1 once the request ends in any way.
     */
    private void requestStorageAndSetSound(int type, int position) {

        // Remember the pending request
        pendingType = type;
        pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type given to this method, so the
                                // request code matches the sound type.
                                ActivityCompat.requestPermissions(Audio221691.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {

            // Storage permission granted
            switch (type) {
				case 1:
					setSoundForTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundForTrack(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
        }
    }

	/**
	 * Only a telephony service reporting PHONE_TYPE_NONE counts as no phone; a missing
	 * TelephonyManager is treated as having one. The result hides the ringtone menu entry and
	 * blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Below API 23 (M) the write-settings permission is granted at install, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new c.a(this).b(message).a(okListener).b(okListener).a(cancelListener).b().show();
    }

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by saveListPosition. A pending reload starts track 0 only when the service is
	 * stopped, or paused on a different playlist, so active playback of this list is not
	 * restarted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221691));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
                }
            }
			if (pendingReload && playlist != null && audioService != null) {

				// If the audio service isn't playing, start from the beginning of the new list
				boolean playlistSynced = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistSynced)) {
					playTrackAt(0);
				}
				pendingReload = false;
			}
		}
	}

	/**
	 * Asks the manager to read the saved playlist file, passing the age limit through as
	 * MAX_AGE_MILLISECS; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads
	 * to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.action.LOAD", null, this, Audio221691_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221691_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Callers assign the new list to the playlist field before calling, so this
				// compares the service's list with the new one; a service list that is not the
				// same playlist at all returns early and keeps its own list.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playerState = audioService.getState();
			}

			// Change the audio service's playlist
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Runs off the main thread to bring the cache service's entries in line with the files on disk
	 * and with what the service is playing, returning whether any entry changed. It reads the
	 * activity's fields directly, and onStop cancels it with cancel(true).
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio221691 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

		    boolean cacheChanged = false;
		    Playlist items = activity.playlist;
		    AudioService audioService = activity.audioService;
		    if (items != null && activity.audioCacheService != null) {
                // A cached flag is kept only when storage is available and the cached file still
                // exists; otherwise the entry is marked as not cached.
                boolean removeFinished = CachePolicy.isStorageAvailable();
                // When set, items left QUEUED from an earlier session are downloaded again.
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null) {

					// Playlist is playing so track the current item
					boolean playlistSynced = items.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in, so matches never
					// ties a row of this list to the service's current item.
					AudioItem playingItem = playlistSynced ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = items.size();
					for (int index = 0; index < itemCount; ++index) {
						// Checked on each pass so the cancel from onStop ends the loop early.
						if (isCancelled())
							break;
						AudioItem item = items.getItem(index);
						if (item != null) {
							String path = item.uri;
							boolean sameItem = item.matches(playingItem);
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.cached) {
                                    // A row marked cached whose file has been removed from disk
                                    // fails this test, so its entry is marked not cached and the
                                    // list is refreshed afterwards.
                                    if (removeFinished && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists()) {
                                        // Save the completed download
                                    } else {
                                        activity.audioCacheService.setItemCached(path, false);
                                        cacheChanged = true;
                                    }
                                }
								CacheItem.CacheState cacheState = cacheItem.state;
								if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {

									// An item remains queued from the last session, so resume it
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
										 (!playlistSynced || !sameItem)) {

									// This track had been set as the current one in the cache, but isn't playing or streaming now
									activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The item the service is playing from this list gets STREAMING,
							// PLAYING or PAUSED from the service's live state, whether or not it
							// had a cache entry, so a synced list that is playing or paused always
							// reports a change.
							if (playlistSynced && sameItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									}
									else {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								}
								else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else {

					// Playlist isn't playing so just clean up completed downloads that may remain
					int itemCount = items.size();
					for (int index = 0; index < itemCount; ++index) {
						if (isCancelled())
							break;
						AudioItem item = items.getItem(index);
						if (item != null) {
							String path = item.uri;
							if (activity.audioCacheService.hasItem(path) && activity.audioCacheService.getItem(path).cached) {
                                if (removeFinished && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists()) {
                                    // Save the completed download
                                } else {
                                    activity.audioCacheService.setItemCached(path, false);
                                    cacheChanged = true;
                                }
							}
						}
					}
				}
			}
            else {
                if (items != null && activity.audioCacheService == null) {
                    // Cache Service is not available
                }
            }
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; doInBackground returns a Boolean on every path, so the
			// unboxing below does not meet null.
			Boolean updateUI = (Boolean)result;
			if (!isCancelled() && updateUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless this activity's playlist is the one in the service, so
	 * playback of another list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
					intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the STATE extra is missing or not a PlaybackState
					// name.
					switch (AudioService.PlaybackState.valueOf(stateText)) {
						// updateSeekBar resyncs the bar and starts the once-a-second updater; the
						// blink stops and the time is made visible, since a stop may leave it
						// hidden.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						// Progress and time go back to zero, and the title is cleared unless it
						// already shows the no_track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) Audio221691.this.findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// The title is taken from the service and the pause button is shown even
						// before playback begins, with progress reset for the new track.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						default:
							break;
					}
					// Rows are rebound after any state change so each shows the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is nulled in onStop and set again by updateSeekBar, so position
                    // updates before that are dropped.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a real text is blanked while the service is
                    // stopped and the title does not already read no_track, matching the Stopped
                    // case above.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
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

    /**
     * Reacts to replies from the playlist manager: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED triggers an expansion, and ERROR ends the refresh animation for failed
     * expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check whether the service is using this activity's playlist
                boolean playlistSynced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio221691_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist takes the stored repeat and shuffle modes, overriding
                    // whatever was saved in the file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The playlist now carrying the stored modes is written back through the
					// manager.
					savePlaylist();

					// Change the audio service's playlist to match the activity's playlist
					if (playlistSynced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
                }
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
            else if ("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check whether the service is using this activity's playlist
                boolean playlistSynced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio221691_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Change the audio service's playlist to match the activity's playlist
					if (playlistSynced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
                }
                stopRefreshAnimation();
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws if the STATUS extra is not a constant name;
                    // only ERROR_EXPANDING stops the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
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
            if (!"com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * White means the toolbar gives no usable colour, so the tint is taken from the toolbar
     * theme's text colour; any other colour is used directly. If that theme is missing, tintColor
     * keeps its previous value. The player buttons, title and times get the tint, while the
     * shuffle and repeat indicators get defaultIconColor, which the update methods swap for
     * tintColor when a mode is on.
     */
    private void applyToolbarTheme(int themeColor) {
		if (themeColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
            tintColor = themeColor;
        }
		defaultIconColor = tintColor;
		int iconsTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (iconsTheme != 0) {
			// getInactiveColor derives the colour from tintColor.
			defaultIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, iconsTheme), tintColor);
		}
		ImageView iView = (ImageView)findViewById(R.id.play);
		if (iView != null)
			iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		iView = (ImageView)findViewById(R.id.pause);
		if (iView != null)
			iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(tintColor);
		iView = (ImageView)findViewById(R.id.prev);
		if (iView != null)
			iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		iView = (ImageView)findViewById(R.id.next);
		if (iView != null)
			iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		iView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iView != null)
			iView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		iView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iView != null)
			iView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(tintColor);
	}

    /**
     * Each run flips the current-time view between visible and invisible, which makes the time
     * blink while playback is paused; because a run may leave it hidden, every place that stops
     * the blinker also sets the view back to VISIBLE.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {

            // Alternately show and hide the current time to provide a blinking effect
            if (currentTimeView != null) {
                if (blinkVisible)
                	currentTimeView.setVisibility(View.VISIBLE);
                else
					currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reposts itself through the seek bar every 1000 ms only while the service is playing, so the
	 * chain ends by itself on pause or stop, or once seekBar is nulled; a position of -1 shows
	 * "0:00".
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
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Update progress every second
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The playlist goes into the manager's static slot before the SAVE request starts the service,
	 * and the manager writes it to the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.action.SAVE", null, this, Audio221691_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio221691_playlist.json");

		// Manage the actual playlist in the services
		Audio221691_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * playlist's player state and current track, using the activity's own preferences read back by
	 * refreshPlaylistView.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {

			// Save the current position in the list
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
     * -1 means no sound request is pending; otherwise it holds sound type 1, 2 or 3 and
     * pendingTrackIndex the track it applies to.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

	@Override
	public void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected decodes. The ringtone entry appears only on devices with phone
	 * service, and a null item still gets the sound and share entries under a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	// Menu handling
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionShown = true;

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; any unrecognised repeat mode checks the off entry.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {

    	MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);
    	if (playlistMode != null) {
    		SubMenu playlistModeMenu = playlistMode.getSubMenu();
    		if (playlistModeMenu != null) {
    			int playlistModeMenuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    			MenuItem playlistModeMenuItem = playlistModeMenu.findItem(playlistModeMenuItemId);
    			if (playlistModeMenuItem != null) {
    				playlistModeMenuItem.setChecked(true);
        		}
    		}
    	}
    	MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    	if (repeatMode != null) {
    		SubMenu repeatModeMenu = repeatMode.getSubMenu();
    		if (repeatModeMenu != null) {
    			int repeatModeMenuItemId = R.id.repeat_mode_off;
    			switch (getRepeatMode()) {
	    			case OFF:
	    				repeatModeMenuItemId = R.id.repeat_mode_off;
	    				break;
	    			case ONE_TRACK:
	    				repeatModeMenuItemId = R.id.repeat_mode_single;
	    				break;
	    			case ALL_TRACKS:
	    				repeatModeMenuItemId = R.id.repeat_mode_all;
	    				break;
	    			default:
	    				repeatModeMenuItemId = R.id.repeat_mode_off;
	    				break;
    			}
    			MenuItem repeatModeMenuItem = repeatModeMenu.findItem(repeatModeMenuItemId);
    			if (repeatModeMenuItem != null) {
    				repeatModeMenuItem.setChecked(true);
        		}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the track index and the group id the action; an item id of -1, or any group
     * not listed, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

		boolean itemHandled = false;
    	int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				// Play now and play next both start the chosen track right away.
				case 14: { // Play now
					playTrackAt(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					itemHandled = true;
					break;
				}
				case 15: { // Play next
					playTrackAt(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					itemHandled = true;
					break;
				}
				// Pause and stop act only when this playlist is in the service and the chosen row
				// is its current track; other rows are still reported as handled.
				case 16: { // Pause playback
					if (audioService != null) {
						boolean serviceIsPlayingThis = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						if (serviceIsPlayingThis && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					itemHandled = true;
					break;
				}
				case 17: { // Stop playback
					if (audioService != null) {
						boolean serviceIsPlayingThis = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						if (serviceIsPlayingThis && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					itemHandled = true;
					break;
				}
				// For the track now playing from this list it seeks to 0 and also clears the
				// stored position; for any other track only the stored cache position is reset,
				// which needs the cache service to be bound.
				case 18: { // Reset playback position
					if (audioService != null && playlist != null) {
						boolean serviceIsPlayingThis = playlist.isSameAs(audioService.getPlaylist());
						if (serviceIsPlayingThis && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getItemUri(itemId), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					itemHandled = true;
					break;
				}
				// Only downloadable items that are not live streams qualify; the bound cache
				// service is called directly, otherwise the cache service is started with a
				// DOWNLOAD intent carrying the URI and the AUTOPLAY flag, true here and false for
				// save-for-later.
				case 11: { // Download and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(item.uri, false, true);
							else {
								Intent downloadIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					itemHandled = true;
					break;
				}
				case 12: { // Save for later
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(item.uri, false, false);
							else {
								Intent downloadIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					itemHandled = true;
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: { // Cancel saving
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					itemHandled = true;
					break;
				}
				// Deleting goes to the bound service when there is one and otherwise to a DELETE
				// intent.
				case 19: { // Discard saved copy
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (audioCacheService != null)
								audioCacheService.deleteItem(item.uri);
							else {
								Intent deleteIntent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					itemHandled = true;
					break;
				}
				// Setting a sound first needs write-settings access on API 23 and above, then
				// storage access, then setSoundForTrack; each permission step may stop the flow
				// and clear the pending request.
				case 1: { // Ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					itemHandled = true;
					break;
				}
				case 2: { // Notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					itemHandled = true;
					break;
				}
				case 3: { // Alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					itemHandled = true;
					break;
				}
				case 4: { // Share
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(itemId);
							if (shareItem != null) {
								// The share text is the track label wrapped in listening_to, with
								// the app name used instead if that text comes out empty.
								String shareTitle = formatTrackLabel(shareItem);
								if (shareTitle.length() == 0) shareTitle = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeResId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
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
					itemHandled = true;
					break;
				}
				// Recording the item and showing dialog 3 is all that happens here;
				// onPrepareDialog for dialog 3 starts the actual lookup.
				case 6: { // Track info

					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(itemId);
						if (infoItem != null) {
							infoItem.type.isLiveStream();
							trackInfoItem = infoItem;
							showDialog(3);
						}
					}
					itemHandled = true;
					break;
				}
				default:
					itemHandled = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else {
			itemHandled = super.onContextItemSelected(menuItem);
		}
		return itemHandled;
	}

	// Check if the user granted the permission so that we can call whatever method the user requested
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

		pendingType = -1;
		pendingTrackIndex = -1;
    }

    /**
     * The dialog's positive answer opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles; any other answer or a cancel clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        // Remember the pending request
        pendingType = type;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The result code is not used; the permission is checked again directly, and if it is now
     * granted the saved request moves on to the storage permission step.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingType, pendingTrackIndex);
                }
            } else {

                // Permission denied
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls and list, restores any saved state, then gets the playlist: an
     * expandable one is requested from the playlist manager unless it is already working for this
     * screen, and a fixed one is built at once from resource arrays. The tint is applied last,
     * once all control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio221691_activity_title);

		// indicators and controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			// Inflating the stub puts the music controls into the layout; their views are looked
			// up right after.
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = ((ImageButton)findViewById(R.id.play));
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) pauseButton = ((ImageButton)findViewById(R.id.pause));
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		ImageButton ib = (ImageButton)findViewById(R.id.prev);
		if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.next);
		if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_repeat);
    	if (ib != null) ib.setOnClickListener(this);

		// Get the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Theme
		if (themeResId == -1)
			themeResId = ThemeUtils.resolve(this);

        // Check for an existing playlist
        boolean wasShowingInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup or an open info dialog at save time both count, and either one
			// changes the load age limit below.
			wasShowingInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingReload = false;

        // Get the playlist
        if (!Audio221691_PlaylistManager.isLoading(this)) {

            // The playlist manager service is not running tasks involving this activity, so request the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio221691_track_types, R.array.Audio221691_track_files);
			if (playlistExpandable) {
				// First, load the playlist if it exists
				needRefreshAction = true;
                // Reload once a day, unless track info is being shown
                long maxAge = (!showingTrackInfo && !wasShowingInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
			}
            else {
				// The playlist doesn't need to be expanded at runtime
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio221691/playlist_698220_495624_221691";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio221691_track_files, R.array.Audio221691_track_titles, R.array.Audio221691_track_descriptions, R.array.Audio221691_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
        } else {

            // The playlist service is already running tasks involving this activity, so request the current playlist
            if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio221691_track_types, R.array.Audio221691_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The animation is recorded as pending until onCreateOptionsMenu supplies the refresh
            // item.
            if (Audio221691_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content Ad
		LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, content);

		// Get initial screen rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Apply the toolbar theme
		applyToolbarTheme(Color.WHITE);
    }

    /**
     * Handled items return true; anything else, including the shuffle items and repeat items used
     * without a playlist, also goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemHandled = false;
        int itemId = item.getItemId();
        Intent intent;
        switch (itemId) {
			// With a prepared service the text is listening_to plus the now-playing title unless
			// it reads no_track, with a shareable URI appended; otherwise the playlist's current
			// item is formatted, and an empty result falls back to the app name.
			case R.id.share: {

				// Get the share text
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = formatTrackLabel(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeResId));

				// Create intent
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				// start the Activity
				startActivity(intent);
				itemHandled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				itemHandled = true;
				break;
			}
			// The list position is saved before the playlist is rebuilt.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;
			}
			// itemHandled stays false, so the superclass also sees the shuffle items.
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			}
			// Repeat items take effect only when a playlist exists; otherwise they fall through to
			// the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				itemHandled = true;
				break;
			}
 			default:
				itemHandled = false;
				break;
        }

        if (itemHandled)
        	return true;
        else
        	return super.onOptionsItemSelected(item);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The class names come from a string array resource and are handed to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio221691_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	/**
	 * Saves the list position and playback state each time the screen loses focus, so
	 * refreshPlaylistView can scroll back to it.
	 */
	@Override
	protected void onPause() {
        super.onPause();

        // Save the current position in the list
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * An expandable playlist is expanded again if its last status was EXPANDED, or reloaded with a
	 * 24-hour age limit if it was SAVED; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist can be expanded, expand or reload it depending on its status
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio221691_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {

				// Otherwise, reload the playlist once a day
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds both services and registers the three receivers; each receiver is registered only when
	 * its field is null, and onStop nulls them after unregistering, so every start registers them
	 * once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		podcastMode = PodcastPreferences.getPlayerType(this);

		// Bind the audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// This intent starts the audio service with player type 0, the same player type the
			// play button sends.
			Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The binding result is stored at once, so a failed bind leaves the flag false and the
			// next start tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Syncs the seek bar with whatever the service was doing while the screen was stopped.
		updateSeekBar();
	}

    /**
     * Undoes onStart: saves the playlist, cancels the sync task, unbinds both services, stops the
     * blink, unregisters the receivers and drops cached views so they are looked up again.
     */
    @Override protected void onStop() {
        super.onStop();

		// Save the current playlist, but only if the playlist manager isn't already saving it
		if (playlistExpandable && !Audio221691_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

		// Unbind the play service; the service will continue playing if it's playing
		if (serviceBound || serviceBindRequested) {
			// Unbinding also when only a bind was requested pairs every bindService call with one
			// unbindService.
			unbindService(playerConnection);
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

		// Deregister broadcast receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // Clean up references
        trackTitleView = null;
        seekBar = null;

        // Clean up the refresh action
        stopRefreshAnimation();
    }

    /**
     * One Toast is reused, so quick mode changes replace the shown text instead of queuing more
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * For lastBadHtml "u1", passing "u1" gives false and "u2" gives true; null always gives false.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The current index is set first so the adapter and service agree, then the service gets this
	 * playlist and a play intent for the index. No service or no adapter row means nothing plays.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter trackItemAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (trackItemAdapter != null) ? (AudioItem)trackItemAdapter.getItem(position) : null;
		if (item != null && audioService != null) {

			// Force the audio service to accept the new playlist
            audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", position);
			startService(intent);

			// Force the track title to be looked up again
			trackTitleView = null;
            // With no bound service the play intent itself is used to bind, through the same
            // connection used in onStart.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
				updateSeekBar();
            }
        }
	}

    @Override
    public void onClick(View ref) {

    	if (ref == null)
    		return;

		int refId = ref.getId();

        // Play always hands this playlist to the service and starts its current index, or 0 with
        // no playlist.
        if (refId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
                startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
            }
            return;
        }
		else if (refId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
			}
			return;
		}
		else if (refId == R.id.stop) {
            if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
            }
			return;
		}
		else if (refId == R.id.prev) {
			// Previous and next are sent to the service only when it holds this playlist;
			// otherwise only the local current index moves and the rows are redrawn.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (refId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (refId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		return;
    	}
		else if (refId == R.id.indicator_repeat) {
			// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back
			// to OFF.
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
			return;
		}
    }

    /**
     * When the menu has not been created yet the request is kept in startProgressWhenReady, and
     * onCreateOptionsMenu calls this again once refreshMenuItem exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
        startProgressWhenReady = false;
    }

    // Progress dialogs showing, and track info
    TrackInfoTask trackInfoTask;

	/**
	 * Clears the pending lookup, then posts the dialog work to the main thread because task
	 * callbacks may call it from elsewhere. With metadata the title gains the stream's song title
	 * after a blank line and the stream fields are listed one per line; without it only the item
	 * title and description are shown. A live stream that gave no metadata has its URI stored in
	 * lastBadHtml so the next request skips the fetch.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {

		// The track info task is done
		trackInfoTask = null;
		trackInfoItem = null;

		// Remove the 'getting track info' dialog and show the track info dialog
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// empty() is compared by reference, so only that exact object counts as
					// missing metadata.
					if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast =
								(trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
								+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if ((trackInfo == null || trackInfo == TrackMetadata.empty()) && item.type.isLiveStream()) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Non-null while a track-info lookup is pending; it is saved as a Parcelable, so after
	 * recreation the managed progress dialog comes back and onPrepareDialog restarts the lookup
	 * for the same item.
	 */
	AudioItem trackInfoItem;

    /**
     * Dialog 3 is a cancellable progress dialog whose cancel also cancels the running lookup;
     * dialog 2 is the info dialog whose view is kept in trackInfoView, and closing it either way
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
			case 3: { // Getting track info
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override public void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			case 2: { // Track info
				// The inflated view stays in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {

					@Override public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).b();
				break;
			}
        }

		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 fills each section from the trackInfo fields and hides the heading, divider and
	 * text of any empty one; dialog 3 starts the lookup suited to the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: { // Track info
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title.setText(trackInfoTitle);
						else
							title.setText(getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artist != null)
							artist.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (album != null)
							album.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (year != null)
							year.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
							if (scrollView != null) {
								// The scroll is posted so it runs after the filled view has been
								// laid out.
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (description != null)
							description.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: { // Getting track info
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// A live stream is fetched only when its URI differs from the last stream that
					// failed; a repeated failure shows the info at once with empty metadata.
					if (item.type.isLiveStream()) {
						if (hasNewBadHtml(item.uri)) {
							// Fetch stream metadata on another thread
							trackInfoItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

								@Override
								public void onTrackInfo(final TrackMetadata trackInfo) {
									showTrackInfo(item, trackInfo);
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else {

							// Show the track info without stream metadata
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {

						// Fetch track info on another thread
						trackInfoItem = item;
						// The listener closes the progress dialog and fills the dialog fields from
						// the file's tags, leaving artist, album and year blank when no tags came
						// back.
						TrackInfoListener listener = new TrackInfoListener() {

							@Override
							public void onTrackInfo(final TrackInfo trackInfo) {
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
								if (trackInfo != null) {
									trackInfoTitle = item.title;
									trackInfoAlbum = trackInfo.album;
									trackInfoArtist = trackInfo.artist;
									trackInfoYear = trackInfo.year;
									trackInfoDescription = item.description;
								}
								else {
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoDescription = item.description;
								}
								trackInfoShoutcast = "";
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;
							try {
                                String itemPath = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is joined to the URI, so folder
								// "audio" and URI "t1.mp3" open "audio/t1.mp3"; otherwise the URI
								// is used alone.
								String assetPath = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + itemPath : itemPath;
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							FileTrackInfoTask task = new FileTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// The removal is posted so it runs after this prepare call has finished.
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

    private Toast toast = null;

    /**
     * The pending lookup is cancelled so it cannot call back into the finished activity.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        // Clear the tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Release the audio service
        audioService = null;
    }

	@Override protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// "material" is the fixed argument passed to the shared checker.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Writes the same keys onCreate reads; the scroll offset is taken from the live dialog only
	 * while it is showing.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * A white toolbar colour leaves the controls' background unchanged; the theme colour is
	 * applied in every case.
	 */
	@Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
	    if (toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
			LinearLayout control = ((LinearLayout)findViewById(R.id.music_controls));
			if (control != null) {
				control.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(themeColor);
	}

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * The share item is forced to show as an action with its own icon, and the refresh item stays
	 * only when needRefreshAction is set, starting any animation requested before the menu
	 * existed.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

		// Load standard menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set custom icons
		if (shareActionShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {

				// Always show the Share menu item as an action
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {

			// Remove the share menu
			menu.removeItem(R.id.share);
		}

		// Retrieve the refresh menu item and start the animation if necessary
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {

			// Remove the refresh menu
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Needs mounted external storage, a playlist and a valid track; live streams and ringtones on
     * devices without phone service are refused with a toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setSoundForTrack(int trackIndex, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
					if (item.type.isLiveStream()) {
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                	}
                	else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                	}
                	else {
						Intent getCacheItemIntent = new Intent(this, SetRingtoneService.class);
						getCacheItemIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
						getCacheItemIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						getCacheItemIntent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
						startService(getCacheItemIntent);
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
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Only the three RingtoneManager types used here have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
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

	// Sync the seek bar and time display with the bound service
	private void updateSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
			}
			else {
		        seekBar.setEnabled(true);
		        if (audioService.isPrepared()) {
	                seekBar.setMax(audioService.getDuration());
	                if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					// Update progress every second, if playing
                	if (audioService.isPlaying()) {
                		seekBar.postDelayed(progressUpdater, 1000);
                	}
                }
				else {
					seekBar.setProgress(0);
				}
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		            @Override
		            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		            	if (fromUser && audioService != null) {
		            		if (isPlaylistPlaying()) {
				                audioService.seekTo(progress);
				            }
				            setCurrentTime(TimeFormatter.format(progress));
			            }
		            }

		            @Override
		            public void onStartTrackingTouch(SeekBar sb) {
		                // no implementation
		            }

		            @Override
		            public void onStopTrackingTouch(SeekBar sb) {
		                // no implementation
		            }
		        });
		        updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

/**
 * Closes the progress dialog, fills the info fields from the item alone and shows the info dialog,
 * refreshing the list first.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio221691 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio221691 audio221691, AudioItem audioitem) {
        owner = audio221691;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoCallback, this always leaves artist, album and year blank.
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

/**
 * Fills the info fields from the looked-up tags, or blanks when none came back, then refreshes the
 * list and shows the info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio221691 owner;
    final AudioItem item;

    TrackInfoCallback(Audio221691 audio221691, AudioItem audioitem) {
        owner = audio221691;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.stopRefreshAnimation();
        owner.showDialog(2);
    }
}

/**
 * Closes the progress dialog and shows a toast with duration 1, which is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio221691 owner;

    TrackInfoErrorTask(Audio221691 audio221691) {
        owner = audio221691;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

/**
 * Status codes -3 and -1 store the error text in lastBadHtml so hasNewBadHtml can compare against
 * it later; every error still shows the info dialog with empty metadata.
 */
final class TrackMetadataCallback implements MetadataFetchTask.AudioListener {
    final Audio221691 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio221691 audio221691, AudioItem audioitem) {
        owner = audio221691;
        item = audioitem;
    }

    @Override
    public final void onError(String error, int statusCode) {
        switch (statusCode) {
	        case -3:
	            owner.lastBadHtml = error;
	            break;
	
	        case -1:
	            owner.lastBadHtml = error;
	            break;
	
	        default:
	        	break;
    	}
        owner.showTrackInfo(item, TrackMetadata.empty());
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }
}
}
