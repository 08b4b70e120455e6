/*
 * An activity that lists an audio playlist in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls and a seek bar. It binds to AudioService for playback and to
 * AudioCacheService for downloaded copies, and it follows both through broadcast receivers that
 * are registered in onStart and dropped in onStop. The playlist is either built straight from
 * bundled resource arrays or loaded and expanded by Audio219969_PlaylistManager, which answers
 * with broadcasts. The activity, the adapter and the service share the Playlist object, so the
 * current index, shuffle order and modes set in one place show up in the others. Row context menus
 * offer ringtone, notification and alarm setting behind permission checks, sharing, cache actions
 * and a track info dialog filled by background tasks.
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
import android.graphics.PorterDuff.Mode;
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
 * The activity is its own click listener for the control buttons, and it is passed to
 * PlaylistAdapter as both the row click listener and the row context menu listener (see
 * refreshAdapter). Row clicks arrive in onItemClick, and menu choices arrive in
 * onContextItemSelected with the track index as the item id.
 */
public class Audio219969 extends AndromoActivity implements View.OnClickListener, 
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	////////// Static Variables ////////////////////////////////////////////////
	
	private static boolean firstRun = true;
	
	/**
	 * One helper shared by every instance of this activity; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	////////// Inner and Anonymous Classes /////////////////////////////////////
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	
	/**
	 * Reconciles the cache service's records with the playlist and the live player state off the
	 * main thread. onServiceConnected of the cache connection creates and starts it, and onStop
	 * cancels it. The Boolean result tells onPostExecute whether any cache record was changed, so
	 * the list is redrawn only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute(); doInBackground reads the playlist, the audio service and
		 * the cache service through it.
		 */
		Audio219969 activity;
		
		/**
		 * Walks the playlist once. Each cached flag whose file can no longer be found is cleared.
		 * When the audio service is bound, it also starts queued downloads and rewrites the
		 * PLAYING, STREAMING or PAUSED state of the row that is really playing. Without the
		 * service, only the cached flags are checked.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean dbUpdated = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			
			// Nothing can be reconciled without both a playlist and a bound cache service, so the
			// task then returns false and the list is not redrawn.
			if (playlist != null && activity.audioCacheService != null) {
				// When storage is not available, every record marked cached gets its flag cleared
				// below, whether its file exists or not.
				boolean keepFilesByItem = CachePolicy.isStorageAvailable();
				boolean autoloadNewItems = CachePolicy.isAutoDownloadEnabled();
				
				if (audioService != null) {
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// trackPlaying only counts when playingPlaylist is also true (see the checks
					// below), so using an empty item for another playlist cannot mark a row of
					// this one as playing.
					AudioItem playingItem = playingPlaylist? audioService.getCurrentItem(): AudioItem.empty();
					int trackCount = playlist.size();
					CacheItem item;
					AudioItem track;
					CacheItem.CacheState state;
					boolean trackPlaying;
					String uri;
					
					trackPlaying = false;
					
					// isCancelled() is checked before each track, so a cancel from onStop ends the
					// scan between tracks and does not wait for the whole list.
					for (int k = 0; k < trackCount && !isCancelled(); k++) {
						track = playlist.getItem(k);
						
						if (track != null) {
							uri = track.uri;
							trackPlaying = track.matches(playingItem);

							if (activity.audioCacheService.hasItem(uri)) {
								item = activity.audioCacheService.getItem(uri);
								
								if (item.cached) {
									// A record stays cached only if storage is available and the
									// file at the cache service's path for this uri exists; any
									// other case rewrites the flag and marks the database as
									// changed.
									if (!keepFilesByItem || !hasCachedFile(activity, uri)) {
										activity.audioCacheService.setItemCached(uri, false);
										dbUpdated = true;
									}
								}

								state = item.state;
								
								// Auto download applies only to QUEUED records, and only to
								// downloadable items that are not live streams, since a live
								// stream cannot be saved as a file.
								if (autoloadNewItems && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !trackPlaying) {
										// If the item state still shows playing even though it 
										// isn't, then update the cache state to stopped.
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										dbUpdated = true;
									}
								}
							}
							
							// This step runs whether or not the cache service already had a record
							// for the uri. For example, if track 3 is current and the service
							// reports playing and streaming, track 3 becomes STREAMING. If the
							// service is neither playing nor paused, the state is left as it was.
							if (playingPlaylist && trackPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
										dbUpdated = true;
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
										dbUpdated = true;
									}
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									dbUpdated = true;
								}
							}
						}
					}
				} else {
					// The audio service is not active.
					// Update the cache state
					int trackCount = playlist.size();
					CacheItem item;
					AudioItem track;
					String uri;
					
					// Same cached flag check as the bound branch. With no player there is no live
					// state to compare, so PLAYING or STREAMING states are left untouched here.
					for (int k = 0; k < trackCount && !isCancelled(); k++) {
						track = playlist.getItem(k);
						
						if (track != null) {
							uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								item = activity.audioCacheService.getItem(uri);
								
								if (item.cached) {
									if (!keepFilesByItem || !hasCachedFile(activity, uri)) {
										activity.audioCacheService.setItemCached(uri, false);
										dbUpdated = true;
									}
								}
							}
						}
					}
				}
			}
			
			// The flag is boxed because the raw AsyncTask passes results as Object; onPostExecute
			// unboxes it again.
			return new Boolean(dbUpdated);
		}

		/**
		 * After cancel(), AsyncTask calls this instead of onPostExecute, so a cancelled scan never
		 * refreshes the list.
		 */
		@Override
		protected void onCancelled() { }
		
		@Override
		protected final void onPostExecute(Object result) {
			boolean dbUpdated = ((Boolean)result).booleanValue();
			
			// The list is redrawn only if the scan finished, changed something and the recycler
			// view exists, so row state icons pick up the new cache states.
			if (!isCancelled() && dbUpdated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}		
	}

	/**
	 * Receives the outcome of load, expand and save requests sent to Audio219969_PlaylistManager
	 * by startPlaylistLoad, expandPlaylist and savePlaylist. A loaded or expanded playlist
	 * replaces the activity's playlist and, if the service was on the old one, the service's as
	 * well.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service
				// with the old playlist. It is also true when the service has no playlist at all,
				// so the new one is handed over in that case too.
				boolean playingPlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
						 audioService.getPlaylist().isSameAs(playlist));
				// The saved shuffle and repeat modes are read before the swap and put onto the
				// loaded playlist, so the user's choice wins over whatever the stored file
				// carried.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode smode = getShuffleMode();

				Playlist loadedPlaylist = Audio219969_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = smode;
					// Runs before refreshAdapter so the current index taken from the service is
					// already set when the rows are drawn.
					restorePlaybackPosition(Audio219969.this, playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the playlist back with the modes just applied, so the stored copy
					// matches what is shown.
					savePlaylist();
					
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// The current time starts blinking again only when the service is paused on
					// this playlist; in every other state the buttons and time are left as they
					// are.
					if (audioService == null || !isPlayingPlaylist() || audioService.getState() != AudioService.PlaybackState.Paused) {
						// Don't mess with the button states
					} else {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist could not be loaded, so expand it.
				expandPlaylist();
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED, without savePlaylist: the expand request already
				// asks the manager to save after expanding (SAVE_AFTER_EXPANDING).
				boolean playingPlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode smode = getShuffleMode();

				Playlist loadedPlaylist = Audio219969_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = smode;
					restorePlaybackPosition(Audio219969.this, playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when no playlist came back, so the refresh progress started by
				// expandPlaylist always ends on this broadcast.
				hideRefreshAction();
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing gets done here
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be the name of a PlaylistStatus constant, because valueOf
				// turns it back into the enum.
				String statusText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					
					switch (status) {
						// Only an expand failure needs handling, to end the refresh progress;
						// other error statuses are ignored.
						case ERROR_EXPANDING: {
							hideRefreshAction();
							
							break;
						}
						default: {
							// Not handled
						}
					}
				}
			}
		}
	}

	/**
	 * Receives both result actions of SetRingtoneService while the activity is started; neither
	 * one leads to any work here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action needed.
			} else if ("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action)) {
				// No action needed.
			}
		}
	}

	/**
	 * Keeps the controls, title, time and seek bar in step with AudioService broadcasts.
	 * Registered in onStart and unregistered in onStop, so updates that arrive while the activity
	 * is stopped are picked up by updateSeekBar in the next onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only handle broadcasts while the audio service is playing this activity's playlist.
			if (!isPlayingPlaylist()) return;

			if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
				intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlaybackState constant, since valueOf
				// turns it back into the enum.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				
				switch (state) {
					case Stopped: {
						// onStop clears the seekBar field, so the view is looked up again when a
						// Stopped broadcast is the first to need it.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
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
						
						// The title is blanked after a stop unless it already shows the no-track
						// text, so that message survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					}
					
					case Paused: {
						updatePlayPauseButtons(false);
						
						if (blinker != null) {
							blinker.start();
						}
						
						break;
					}
					
					// updateSeekBar sets the range and position and posts progressRunnable, which
					// keeps the time moving while playback lasts.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;
					}
					
					// The now-playing text is shown as soon as preparing starts, and the pause
					// button is shown, since playback is on its way; position and time go back to
					// zero for the new track.
					case Preparing: {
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
					}
					
					default: {
						break;
					}
				}
				
				// Every state change redraws the rows so their play state matches; recyclerView is
				// set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					// The same value drives both the seek bar and the time text, so they stay in
					// step.
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
				
				// Empty or missing text becomes the no-track string. While the service is stopped,
				// new text is blanked unless the title already shows the no-track string; for
				// example, a text that arrives after a stop does not bring back the old track
				// name.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				
				setTrackTitle(text);
			} else if ("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the track title area; a broadcast without a message
				// changes nothing.
				String message = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
				
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	////////// Fields //////////////////////////////////////////////////////////

	int defaultThemeColor = -1;

	/**
	 * Request code of a ringtone save waiting on a permission: 1 ringtone, 2 notification, 3
	 * alarm, the same numbers as the context menu groups. -1 means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index that goes with pendingRequestCode; both are reset to -1 together on every
	 * exit path.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Read again in each onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen and they do not queue
	 * up.
	 */
	private Toast toast = null;
	
	/**
	 * Tint for active controls and indicators; applyTheme recomputes it from the toolbar theme or
	 * a given colour.
	 */
	private int selectedColor = 0xDFFFFFFF;
	/**
	 * Tint for inactive indicators; applyTheme derives it from selectedColor, or keeps it equal
	 * when no toolbar theme is found.
	 */
	private int unselectedColor = 0xDFFFFFFF;
	
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice before the connection
	 * arrives and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Current phase of the blinking time display, flipped each time the blinker runs.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Created while the activity is built on the main thread, so posted runnables touch the views
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Rotation of the default display, captured in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Connects the activity to AudioService. On connect it syncs the seek bar, resumes blinking
	 * when paused, and makes the service and the activity use one playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, 
				IBinder service) {
			// The binder carries a reference to the service object, which is taken out and kept
			// for direct calls.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			
			// Paused on this playlist when the bind completes means the time must blink, for
			// example after onStop stopped it and onStart bound again.
			if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service with no playlist or an empty one gets the activity's playlist, without
				// auto play, so binding never starts sound by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// A refresh that wanted playback before the service was connected starts track 0
				// now and clears the flag, so it happens once.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// The audioService reference itself is kept; only the bound flag drops.
			serviceBound = false;
		}
	};
	
	/**
	 * Each receiver is null while unregistered; onStart creates and registers one only when its
	 * field is null, and onStop sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Takes the return value of bindService in onStart and is set again on connect; onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, 
				IBinder service) {
			// On connect the cache service is asked to load its saved records, and then a
			// CacheSyncTask is started to line those records up with the playlist.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.requestCacheLoad("Audio219969_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio219969.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// cacheLoader is dropped with the connection.
			cacheLoader = null;
		}
	};
	
	/**
	 * Content view of track info dialog 2, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, kept across recreation through the instance state
	 * bundle.
	 */
	int trackInfoScrollY;
	
	/**
	 * Strings shown by the track info dialog; onPrepareDialog hides any section whose string is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose track info is being fetched. It is parcelled in onSaveInstanceState so a fetch
	 * under way survives recreation, and set back to null when the dialog is shown or cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream for which the metadata fetch came back empty. isNewHtml compares
	 * with it to skip a second fetch of the same stream, and it is saved in the instance state. It
	 * is volatile because the fetch result reaches it from a callback.
	 */
	volatile String lastBad7Html;
	
	/**
	 * Each run shows or hides the current time view based on blinkOn and then flips the phase,
	 * which makes the time blink while paused; it does nothing until that view has been looked up.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkOn = !blinkOn? true: false;
			}
		}
	});
	
	/**
	 * Moves the seek bar and time once a second. It posts itself again only while the service is
	 * playing, so it stops after a pause or stop and updateSeekBar has to start it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// -1 means the service has no position; the time then reads 0:00 instead of a
					// formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Whether the track list needs the playlist manager to expand it; saved in the instance state
	 * and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for playback from track 0 once both a playlist and the service are there;
	 * refreshAdapter and onServiceConnected clear it after acting.
	 */
	private boolean refreshPending;
	
	/**
	 * Shared with the adapter and, once handed over, with AudioService; replaced when the playlist
	 * manager delivers a loaded or expanded playlist.
	 */
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text put into the track title; saved in the instance state and compared with the
	 * no-track string when deciding whether to blank the title.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * shows the progress.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while track info dialog 2 is meant to be on screen; both dialog exits clear it and it
	 * is saved across recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Set when a non-config instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	////////// Methods /////////////////////////////////////////////////////////
	
	private String  listeningTo(AudioItem audioItem) {
		// Builds the share text for one item. With a title, details follow in brackets; for
		// example title "Psalm 1", artist "Reader" and year "2001" give "Psalm 1 (Reader, 2001)",
		// and a shareable uri is added after a space. Without a title the uri alone is used. A
		// null item leaves the message empty, and even an empty message is passed through the
		// listening_to format.
		String message = "";
		
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				message = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					message += " (";
					
					if (hasArtist) {
						message += artist;
						
						if (hasAlbum) {
							message += ", " + album;
						}
						
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;
						
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					
					message += ")";
				}
				
				if (audioItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					
					message += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				
				if (url != null && url.length() > 0) {
					message = audioItem.uri;
				}
			}
		}

		String appendage = getString(R.string.listening_to, message);
		return appendage;
	}

	/**
	 * Permission callbacks come later and only carry the request code, so the request code and
	 * track index are stored first. If storage write permission is already granted, the ringtone
	 * type is picked from the code and saved now; if not, the permission is requested, after a
	 * confirm dialog when the platform says an explanation is due.
	 */
	private void saveTrackWithPermission(int requestCode, int trackIndex	) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
				PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't
				// block this thread waiting for the user's response! After the 
				// user sees the explanation, try again to request the 
				// permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(	DialogInterface dialog,	int which) {
								switch (which) {
									// The request uses the stored code, so
									// onRequestPermissionsResult maps it back to the same ringtone
									// type.
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio219969.this,
											new String[]{Manifest.permission.
													WRITE_EXTERNAL_STORAGE},	
											pendingRequestCode);
										break;
									}
									
									// Declining or dismissing the explanation drops the pending
									// request so nothing is saved later.
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Codes 1, 2 and 3 match the context menu groups and map to RingtoneManager's
				// ringtone, notification and alarm types.
				case 1:
					saveRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					saveRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					saveRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
			}

			// The request is done, so the pending values go back to -1 whatever code was given.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the stored playlist file. maxAge is in
	 * milliseconds; onCreate passes one day (24 × 60 × 60 × 1000 = 86400000) or 0, and onRestart
	 * passes one day. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.action.LOAD", 
				null, this, Audio219969_PlaylistManager.class);

		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", 
				"Audio219969_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAge);
		startService(intent);
	}

	/**
	 * Sets the dialog strings from an item and optional stream metadata. With a song title in the
	 * metadata, the title becomes the item title, a blank line and the song title. The shoutcast
	 * text has five lines: online or offline, listeners, peak, maximum and bitrate. Artist, album
	 * and year are always set empty here, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		// Metadata that is null or is the very object returned by TrackMetadata.empty() counts as
		// none; this is a reference check, not a field comparison.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = 	audioItem.title + newLine + newLine + 
									metadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			
			// A status of 0 counts as offline; any other value counts as online.
			trackInfoShoutcast = ""	+
					(metadata.status != 0? 
							getString(R.string.metadata_status_online):
							getString(R.string.metadata_status_offline)) +
							newLine +
							getString(R.string.metadata_current_listeners, 
									metadata.currentListeners, 
									metadata.uniqueListeners) + 
							newLine +
							getString(R.string.metadata_peak_listeners, 
									metadata.peakListeners) +
							newLine +
							getString(R.string.metadata_max_listeners, 
									metadata.maxListeners) +
							newLine +
							getString(R.string.metadata_bitrate, 
									metadata.bitrate);
		} else {
			trackInfoTitle = 	audioItem.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from info task callbacks. The work is posted to the handler so the progress dialog is
	 * removed and the info dialog is shown on the main thread. The task fields are cleared first
	 * because the fetch has finished.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// A live stream that gave no metadata is remembered, so the next info request
					// for the same uri shows the dialog at once and does not fetch again.
					if ((metadata == null || metadata == TrackMetadata.empty()) && audioItem.type.isLiveStream()) {
						lastBad7Html = audioItem.uri;
					}
				}
			});
		}
	}

	/**
	 * Sets the mode on the activity's playlist and, as far as it can, on the service's playlist,
	 * then updates the indicator, saves the mode under PLAYLIST_MODE and shows the message if
	 * there is one. getShuffleMode reads that key back, so the saved value is what later toggles
	 * compare against.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Reflect the change insofar as possible in the service.
		Playlist servicePlaylist;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when there is no local playlist or
				// hasSameOrder reports an order different from the local one just shuffled.
				boolean reshuffle = this.playlist != null? 
						!servicePlaylist.hasSameOrder(playlist): 
						true;
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes at once, so a getShuffleMode call straight after sees the new
				// value.
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * SHUFFLE only tints the existing icon with the active colour; any other mode resets the
	 * shuffle icon and applies the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (button != null) {
			switch (mode) {
				case SHUFFLE: {
					button.setColorFilter(selectedColor, Mode.SRC_IN);
					break;
				}
				
				case SEQUENTIAL:
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(unselectedColor, Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon.
	 * Only OFF gets the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (view != null) {
			switch (mode) {
				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(selectedColor, Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(selectedColor, Mode.SRC_IN);
					break;
				}
				case OFF:
				default: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(unselectedColor, Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Sets the repeat mode on the service first and then on the local playlist, updates the
	 * indicator and saves the mode under REPEAT_MODE, which getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
		// Reflect the change insofar as possible in the service.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	private void showConfirmDialog(String prompt, 
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this).
			b(prompt).
			a(listener).
			b(listener).
			a(cancelListener).
			b().
			show();
	}

	/**
	 * The pause button shows only while playing is true and the service is on this playlist;
	 * otherwise the play button shows. Both views are looked up lazily because onStop drops the
	 * cached references.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static and given the activity because CacheSyncTask calls it on its background thread. It
	 * returns false for a null or empty uri or when the cache service is not bound; otherwise it
	 * checks whether a file exists at the service's path for the uri.
	 */
	private static boolean hasCachedFile(Audio219969 activity, String uri) {
		boolean hasCachedFile = false;
		
		if (activity.audioCacheService != null &&
				uri != null && uri.length() > 0) {
			String filePath = activity.audioCacheService.getFilePath(uri);
			File file = new File(filePath);
			hasCachedFile = file.exists();
		}
		
		return hasCachedFile;
	}

	/**
	 * True for any non-null uri other than the one stored after an empty live stream fetch; null
	 * counts as not new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Stores the pending save, then offers the system write-settings screen for this package.
	 * Choosing it starts that screen with request code 50, which onActivityResult handles;
	 * declining or cancelling drops the pending save.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
							startActivityForResult(intent, 50);
							break;
						}
						
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/* package */ static void restorePlaybackPosition(Audio219969 activity, 
			Playlist newPlaylist) {
		// Carries the current track over to a newly loaded playlist and hands the playlist to the
		// service. If the service holds neither the activity's playlist nor one the same as the
		// new one, it returns and nothing is handed over. Otherwise the index is taken from the
		// service playlist if it points at the current item, or else found by item and then by
		// uri; for example, if the index is -1 and the current item's uri is in row 4 of the new
		// list, row 4 becomes current.
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				
				// When the service already holds the activity's own playlist, the index search is
				// skipped and only the player state and the hand-over remain.
				if (!servicePlaylist.isEqualTo((Object) activity.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// Try to find the current track based on the service playlist's
					// current index and current item.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), 
							activity.audioService.getCurrentItem())) {
						// If can't find current track by index, then search for it by item
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that is still -1 or out of range leaves the new playlist's current
					// index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				newPlaylist.playerState = activity.audioService.getState();
			}

			// Also runs when the service has no playlist yet, which gives it the new one.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.startIndex = 0;
		}
	}

	/* package */ void showToast(String message) {
		// Null or empty messages are ignored; one Toast is created lazily and reused.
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
	 * toolbarForeground -1 means the active colour comes from the text colour of the toolbar
	 * theme; otherwise the given colour is used. The inactive colour is derived from it through
	 * the theme, or stays equal to it when the theme attribute is missing. Transport buttons,
	 * title and times take the active colour; shuffle and repeat start inactive until their
	 * indicators are updated.
	 */
	private void applyTheme(int toolbarForeground) {
		if (toolbarForeground == -1) {
			int attributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attributeId != 0) {
				selectedColor = ThemeUtils.getTextColor(
						ThemeUtils.obtainTheme(this, attributeId)); 
			}
		} else {
			selectedColor = toolbarForeground;
		}
		
		unselectedColor = selectedColor;
		int attributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attributeId != 0) {
			unselectedColor = ThemeUtils.getInactiveColor(
					ThemeUtils.obtainTheme(this, attributeId), 
					selectedColor);
		}
		
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(selectedColor, Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(selectedColor, Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(selectedColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(selectedColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(selectedColor, Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(selectedColor, Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(unselectedColor, Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(unselectedColor, Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(selectedColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for the ringtone type. Each failure shows its own long toast; when all pass,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void saveRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										ringtoneTypeName(ringtoneType)), 
										Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs a phone; notification and alarm sounds are
						// allowed on devices without telephony.
						if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, 
									SetRingtoneService.class);
							
							intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", 
									item);
							intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", 
									playlist.folder);
							intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", 
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, Toast.LENGTH_LONG).
						show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							ringtoneTypeName(ringtoneType)), 
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and updates are skipped while it is missing.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Marks the track current on the local playlist, then hands the whole playlist to the service
	 * and starts the play action with the index. recyclerView must already exist. If the adapter
	 * has no item at the index or the service is not bound, only the local index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null? (AudioItem)adapter.getItem(index): null;
		
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
			intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
			
			startService(intent);
			// Dropping the cached title view makes updateSeekBar set the title from the new
			// now-playing text, because it only does so while the view reference is null.
			trackTitleView = null;
			
			// Binding with the same play intent connects a service that was not bound yet; the
			// connection callback then updates the seek bar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, 
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Lazy lookup like setTotalTime; onStop clears the reference.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private static String eventKey() {
		// Gives "audio_event": "Audio" + "_" + "event" lower-cased.
		String eventKey = "Audio" + "_" + "event";
		return eventKey.toLowerCase();
	}

	/**
	 * Only the three RingtoneManager types used by the menu are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String description;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				description = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				description = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				description = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return description;
	}

	/**
	 * statusText is kept even when the view is missing, since it is saved across recreation and
	 * compared with the no-track string elsewhere.
	 */
	private void setTrackTitle(String statusMessage) {
		statusText = statusMessage;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusMessage);
		}
	}

	/**
	 * Registers an empty playlist with this id, owner and the saved modes as the manager's current
	 * one, then sends the ids of the four track resource arrays and the file name so the manager
	 * can fill and save it. The reply is PLAYLIST_EXPANDED or ERROR, and refresh progress shows
	 * until one arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio219969_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		
		builder.id = "Audio219969/playlist_698220_495624_219969";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		Playlist playlistToExpand = builder.build();
		Audio219969_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio219969_track_files);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio219969_track_titles);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio219969_track_descriptions);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio219969_track_types);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", 
				"Audio219969_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshAction();
	}

	/**
	 * Creates the PlaylistAdapter on first use and later only swaps its playlist, then scrolls to
	 * the listIndex saved by savePreferences. With refreshPending, track 0 starts when the service
	 * is stopped, or paused on another playlist; a paused track of this playlist is left alone.
	 */
	void refreshAdapter() {
		if (recyclerView != null) {
        	if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219969);
	        	recyclerView.setAdapter(adapter);
        	} else {
        		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        		}
        	}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int savedIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedIndex);
				}
			}
			
			if (refreshPending && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingPlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				
				refreshPending = false;
			}
		}
	}

	/**
	 * The saved name wins; OFF is the default when nothing is saved, and a stored name that is not
	 * a RepeatMode constant makes valueOf throw. The fallbacks to the playlist, the service and
	 * OFF run only when preferences is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
		
		if (preferences != null) {
			String text = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(text);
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
	 * Same scheme as getRepeatMode, keyed by PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", 0);
		
		if (preferences != null) {
			String text = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(text);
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
	 * Saves the first fully visible row so refreshAdapter can scroll back to it. NO_POSITION, for
	 * example with an empty list, becomes row 0. With a playlist, its player state and current
	 * index are saved as well.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				// Fall back to the top of the list.
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);
					
					if (playlist != null) {
						editor.putString("playerState",	playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is bound, a playlist exists and the service's playlist is the
		// same as it; many controls act on the service only in that case.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M there is no separate write-settings permission, so writing counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this): true;
	}

	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE marks a device
		// without telephony.
		boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}

	/**
	 * Before onCreateOptionsMenu has stored the refresh item, the request is only recorded in
	 * startProgressWhenReady and acted on when the menu is built.
	 */
	void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a menu built later does not start progress that is no
	 * longer wanted.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar each time, since onStop clears it. It is enabled only while the
	 * service plays this playlist; then, once the service is prepared, the range is the duration,
	 * position and times are set, the title is filled if its view was dropped, and progress
	 * polling starts while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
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
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// Only user drags seek; progress set from code has fromUser false, so polling and
				// broadcasts do not send seeks back to the service. Outside this playlist a drag
				// only moves the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(position);
							}
							setCurrentTime(TimeFormatter.format(position));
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
	 * The manager saves whatever it holds as its current playlist, so the activity's playlist is
	 * registered there before the SAVE request; the reply is PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.action.SAVE", null, 
				this, Audio219969_PlaylistManager.class);

		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", 
				"Audio219969_playlist.json");
		
		Audio219969_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The result only carries the request code, so the track index comes from pendingTrackIndex
	 * stored by saveTrackWithPermission. A grant for code 1, 2 or 3 saves the matching type; a
	 * denial saves nothing. Other codes go to the superclass, and the pending values are cleared
	 * in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
			int[] grantResults) {
		
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case 2: {
				if (grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case 3: {
				if (grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen. If writing is now allowed, the stored
	 * save goes on through saveTrackWithPermission, which still checks storage permission;
	 * otherwise the pending save is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveTrackWithPermission(pendingRequestCode, pendingTrackIndex); 
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative indexes are ignored; any other index starts playback through playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);

			eventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu headerMenu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					headerMenu.setHeaderTitle(audioItem.title);
					headerMenu.add(
							6, 
							trackIndex, 
							0, 
							R.string.audio_context_menu_track_info);
				} else {
					headerMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && isPhoneDevice()) {
					headerMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed) {
					headerMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmAllowed) {
					headerMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareAllowed) {
					headerMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio219969_activity_title);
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

	/**
	 * Asks the shared helper whether the parent screen can be reached under the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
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
	 * Play, pause and stop go through start intents to the bound service. Previous and next also
	 * go to the service while it plays this playlist; otherwise they only move the local current
	 * index and redraw the rows, without starting playback. Shuffle toggles between SEQUENTIAL and
	 * SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int viewId = view.getId();
		
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// Play starts at the playlist's current index, or 0 without a playlist.
				int index = playlist != null? playlist.getCurrentIndex(): 0;
				intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index); 
				intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
				
				startService(intent);
				eventKey();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, 
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, 
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The cycle goes by the saved mode, so for example a saved ONE_TRACK becomes
			// ALL_TRACKS here.
			Playlist.RepeatMode mode = getRepeatMode();
			
			switch (mode) {
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				}
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action. Groups 1 to 4 and 6 match the
	 * entries added in onCreateItemContextMenu; 11 to 19 cover play, cache and stop actions on a
	 * row. Every handled group reports true, even when a check stops the action; other groups, and
	 * id -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int trackIndex = item.getItemId();
		
		if (trackIndex != -1) {
			switch(item.getGroupId()) {
				// Only records the item and opens progress dialog 3; onPrepareDialog starts the
				// actual fetch.
				case 6: { // track info
					Playlist playlist = this.playlist;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					
					result = true;
					break;
				}
				
				// Writing system settings is checked before storage permission; without it, the
				// settings screen comes first and onActivityResult continues the save.
				case 1: { // ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							saveTrackWithPermission(1, trackIndex); 
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					
					result = true;
					break;
				}
				
				case 2: { // notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							saveTrackWithPermission(2, trackIndex); 
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					
					result = true;
					break;
				}
				
				case 3: { // alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							saveTrackWithPermission(3, trackIndex); 
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					
					result = true;
					break;
				}
				
				case 4: { // share
					if (shareAllowed) {
						Intent intent = null;
						
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							
							if (audioItem != null) {
								// When the built text is empty, the app name goes into the
								// listening_to format instead; the chooser is opened only if an
								// intent was built.
								String messageText = listeningTo(audioItem);
								if (messageText.length() == 0) {
									messageText = getString(R.string.listening_to, ThemeUtils.getAppName(this, defaultThemeColor));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, messageText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, 
									Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					
					result = true;
					break;
				}
			
				// Play and play in browser both start the track in the bound service.
				case 14: { // play
					playTrack(trackIndex);

					eventKey();
					getActivityTitleForAnalytics();
					
					result = true;
					break;
				}
				
				case 15: { // play in browser
					playTrack(trackIndex);

					eventKey();
					getActivityTitleForAnalytics();
					
					result = true;
					break;
				}

				// Pauses only when the service plays this playlist and the chosen row is its
				// current track; other rows are ignored.
				case 16: { // pause
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								
								Intent intent = new Intent(audioService.getPauseAction(), null, 
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					
					result = true;
					break;
				}

				case 17: { // stop
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								
								Intent intent = new Intent(audioService.getStopAction(), null, 
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					
					result = true;
					break;
				}

				// For the current playing track, both the service and the cache record go back to
				// 0; for any other row only the cache record is reset, which needs the cache
				// service. The list is redrawn when anything was reset.
				case 18: { // stop and reset position
					if (audioService != null && playlist != null) {
						boolean refreshAdapter = false;
						
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemPosition(
										playlist.getItemUri(trackIndex), 0);
							}
							
							refreshAdapter = true;
						} else if (audioCacheService != null) {
							// If not playing the current track, just reset the position
							audioCacheService.setItemPosition(
									playlist.getItemUri(trackIndex), 0);
							refreshAdapter = true;
						}
						
						if (refreshAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					result = true;
					break;
				}

				// Only downloadable, non-live items are cached. A bound cache service is called
				// directly; otherwise the cache service is started with a DOWNLOAD intent carrying
				// the uri, and AUTOPLAY false.
				case 12: { // cache only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									// If the cache service is already up and running, just post the command to it. 
									audioCacheService.download(audioItem.uri, false, false);
								} else {
									// If the cache service is not running, get it started.
									Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", 
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					
					result = true;
					break;
				}

				// Same as cache only, with AUTOPLAY true, so the download is also meant to be
				// played.
				case 11: { // cache and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									// If the cache service is already up and running, just post the command to it. 
									audioCacheService.download(audioItem.uri, false, true);
								} else {
									// If the cache service is not running, get it started.
									Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", 
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
									startService(intent);
								}
								
								eventKey();
								getActivityTitleForAnalytics();
							}
						}
					}
					
					result = true;
					break;
				}

				// Cancelling needs a bound cache service; there is no start-intent fallback here.
				case 13: { // cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					
					result = true;
					break;
				}

				// Deletes through the bound cache service, or starts the service with a DELETE
				// intent for the uri when it is not bound.
				case 19: { // delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								// If the cache service is not running, get it started.
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", 
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					
					result = true;
					break;
				}

				default: {
					result = super.onContextItemSelected(item);
				}
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Inflates the music controls, wires the buttons and the list, and restores dialog and refresh
	 * state. It then gets a playlist: if the manager is idle, an expandable list is loaded through
	 * the manager and a fixed list is built from resources at once; if the manager is busy, its
	 * broadcast will deliver the list. Colours are set last from the toolbar theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio219969_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 keeps the id from the inflated layout, so the buttons are found
			// by their own ids.
			stub.setInflatedId(-1);
			
			View view = stub.inflate();
			if (view == null) {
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

		ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(this);
		}

		ImageButton btnNext = (ImageButton)findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}

		ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			btnShuffle.setOnClickListener(this);
		}

		ImageButton btnRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			btnRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without null checks in many places, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Other initialization:
		if (defaultThemeColor == -1) {
			defaultThemeColor = ThemeUtils.resolve(this);
		}

		boolean trackHistoryFetched = false;
		// The keys read here are the ones written in onSaveInstanceState; a restored info fetch is
		// marked in trackHistoryFetched.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackHistoryFetched = true;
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

		// Cleared on each creation, so no autoplay request carries over from an earlier instance.
		refreshPending = false;
		
		if (!Audio219969_PlaylistManager.isLoadingOrExpanding(this)) {
			// The global playlist is invalid. Rebuild it.
			playlistExpandable = Playlist.isExpandable(this,	
					R.array.Audio219969_track_types,
					R.array.Audio219969_track_files);
	
			if (playlistExpandable) {
				// Load the persisted playlist; the manager reports back through
				// the playlist manager receiver.
				needRefreshAction = true;
				
				// Use a one-day maximum age unless track info is showing or being fetched.
				long interval = !showingTrackInfo && !trackHistoryFetched? 86400000L: 0;
				startPlaylistLoad(interval);
			} else {
				// The playlist is not expandable, so build it from the bundled resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				
				builder.id = "Audio219969/playlist_698220_495624_219969";
				builder = builder.addTracks(	this,	
						R.array.Audio219969_track_files,
						R.array.Audio219969_track_titles,
						R.array.Audio219969_track_descriptions,
						R.array.Audio219969_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// A fixed list needs no broadcast, so the adapter is filled right away.
				refreshAdapter();
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start works out
			// expandability from the resource arrays.
			if (savedInstanceState == null) {
				// Without saved state, get the initial status of the playlist expandability.
				playlistExpandable = Playlist.isExpandable(this,	
						R.array.Audio219969_track_types,
						R.array.Audio219969_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio219969_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyTheme take colours from the toolbar theme; onToolbarSwatchReady applies
		// them again when the toolbar colours are known.
		applyTheme(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, built on trackInfoView, and both of its exits clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog for a fetch. Its cancel stops
	 * the running task and removes the dialog, so the next showDialog(3) builds it again and
	 * onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case 2: { // track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.c.a(this).
					a().
					a(trackInfoView).
					a(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
							
						}
					).
					a(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}
					).
					b();
				break;
			}

			case 3: { // progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackInfo = null;
									
									Audio219969.this.removeDialog(3);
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
	 * The share item is kept as an always-shown icon while shareInMenu is true, and removed
	 * otherwise. The refresh item stays only when needRefreshAction is true, and its reference is
	 * stored so a deferred showRefreshAction can run now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInMenu) {
			// There is a share button but not a share menu.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// There is a share menu but not a share button.
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A running info task is cancelled so its callback does not post dialogs for a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text and current item uri once it is prepared, and
	 * otherwise uses the playlist's current item. Refresh saves the list position and asks the
	 * manager to expand again. The shuffle items leave returnValue false, so the superclass is
	 * also called; the repeat items report handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		
		switch (item.getItemId()) {
			case R.id.share: {
				String listeningText = "";

				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && 
							!title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = listeningTo(playlist.getCurrentItem());
				}

				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, ThemeUtils.getAppName(this, defaultThemeColor));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);

				returnValue = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
				
				returnValue = true;
				break;
			}
			case R.id.refresh: {
				returnValue = true;
				
				// Saving first keeps the scroll position, which refreshAdapter restores after the
				// expanded list arrives.
				savePreferences();
				expandPlaylist();
				
				eventKey();
				getActivityTitleForAnalytics();
				
				break;
			}
			case R.id.shuffle_mode_on: {
				returnValue = false;
	
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				returnValue = false;
				
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					returnValue = true;
					
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					returnValue = true;
					
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					returnValue = true;
					
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			
			case R.id.goto_current_track: {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Scrolls the list so the current track's row is visible; with no playlist or
					// no current index, a toast explains why nothing moved.
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, 
							Toast.LENGTH_LONG).show();
				}
				
				returnValue = true;
				break;
			}
		}
		
		return returnValue || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and current track on every pause.
		savePreferences();
		
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section is shown only when its string is non-empty; the saved scroll
	 * offset is posted so it applies after layout. For dialog 3 the fetch matching the item kind
	 * is started: stream metadata for live streams, an asset file descriptor for assets, or a uri
	 * for other files. Each callback ends in showTrackInfoDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (description != null) {
						description.setText(trackInfoArtist);
						description.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				description = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (description != null) {
						description.setText(trackInfoAlbum);
						description.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				description = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (description != null) {
						description.setText(trackInfoYear);
						description.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				description = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (description != null) {
						description.setText(trackInfoShoutcast);
						description.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				description = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
					
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.gettingTrackInfo;
			
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream whose last fetch came back empty is not fetched again; the dialog
					// opens at once with empty metadata.
					if (isNewHtml(audioItem.uri)) {
						gettingTrackInfo = audioItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfoDialog(audioItem, metadata);
							}
						};
						
						MetadataFetchTask task = new MetadataFetchTask(callback); 
						trackInfoTask = task;
						task.execute(audioItem.uri);
					} else {
						showTrackInfoDialog(audioItem, TrackMetadata.empty());
					}
				} else {
					gettingTrackInfo = audioItem;
					
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfoDialog(audioItem, metadata);
						}
					};

					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback); 
						trackInfoTask = task;

						try {
							String fileUri = audioItem.uri;
							// Asset paths are relative to the playlist folder when it is set; for
							// example folder "audio" and uri "track1.mp3" open "audio/track1.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileUri = folder + "/" + fileUri;
							}
							task.execute(getAssets().openFd(fileUri));
						} catch (IOException e) {
							e.printStackTrace();
							
							// Cancel the work item.
							trackInfoTask = null;
							gettingTrackInfo = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfoDialog(audioItem, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(callback); 
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed in a later post rather
				// than while it is being prepared.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Ticks the shuffle and repeat sub-menu entries that match the saved modes each time the menu
	 * opens; without a match the repeat entry stays on off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? 
						R.id.shuffle_mode_off: 
							R.id.shuffle_mode_on;
				MenuItem resourceChecked = submenu.findItem(id);
				if (resourceChecked != null) {
					resourceChecked.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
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
				}
				
				MenuItem resourceChecked = submenu.findItem(id);
				if (resourceChecked != null) {
					resourceChecked.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable lists the ad is refreshed and the manager's last status is read: EXPANDED
	 * expands again and SAVED reloads with a one-day maximum age. Other statuses leave the list as
	 * it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio219969_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a non-config instance is being retained; onPause clears the flag.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The info scroll offset is taken from the live view
	 * only while the dialog is showing; otherwise the last known offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		if (gettingTrackInfo != null) {
			state.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		
		state.putString("LastBad7Html", lastBad7Html);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		state.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds AudioService with its START action unless a bind is already
	 * done or on its way, binds the cache service, registers the three receivers and syncs the
	 * seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			
			Intent intent = new Intent(
					"com.valneren.audiobible.holybible.hyby.audio.action.START", 
					null, this, AudioService.class);
			intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The stored flag is the bindService result, so a failed bind is tried again on the
			// next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =	new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache scan, unbinds both services, stops blinking, unregisters the receivers and drops
	 * cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Make sure the playlist is saved.
		if (playlistExpandable && !Audio219969_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		// A bind that was requested but never connected is unbound too, so it does not stay
		// pending past the stop.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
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

		// Views are looked up again on the next update, since lookups like setTrackTitle and
		// updateSeekBar refetch null references.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	/**
	 * colorPrimary -1 means no toolbar colour, and the controls keep their background. themeColor
	 * goes to applyTheme, where -1 means colours come from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int themeColor) {
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}
		
		applyTheme(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
