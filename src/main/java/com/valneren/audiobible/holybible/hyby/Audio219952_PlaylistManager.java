/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the result in
 * the static currentPlaylist that the rest of the package reads. onHandleIntent dispatches on the
 * action: LOAD reads a file through loadPlaylist, EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources and can then call savePlaylist, and SAVE writes
 * currentPlaylist. Each step records a PlaylistStatus through setStatus into shared preferences,
 * which the static getStatus helpers read back from other components, and reports the outcome by
 * broadcast. CANCEL is handled in onStartCommand on the main thread, which flags the running
 * loader or builder that onHandleIntent checks afterwards. EXPAND works on currentPlaylist, so a
 * LOAD or setCurrentPlaylist must come first, otherwise EXPAND ends in ERROR_EXPANDING.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219952_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by onHandleIntent after its work.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status: broadcastError sends it as the STATUS extra, and
	 * onDestroy uses it to leave a save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio219952_PlaylistManager() {
		super("Audio219952_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh, otherwise null with status
	 * NOT_FOUND, STALE or ERROR_LOADING. Example: with the default 86400000 ms and a file stamped
	 * 25 hours ago, now - timeStamp = 90000000 > 86400000, so the status is STALE and null is
	 * returned. A maxAgeMillis of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist playlist = null;
		
		// Stored in the field before loading so that a CANCEL arriving meanwhile can mark this
		// loader cancelled.
		playlistLoader = 
			new Playlist.PlaylistFile();
		
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, fileName);
				
				// On cancel no status is set here; the caller reports the cancellation.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					
					long timeStamp = playlistLoader.timestamp;
					
					// A timestamp in the future or older than maxAgeMillis counts as stale.
					if ((maxAgeMillis <= 0) ||
							(((now - timeStamp) >= 0) && ((now - timeStamp) <= maxAgeMillis))) {
						
						playlist = playlistLoader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);						
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}
	
	/**
	 * Reads the preferences file that setStatus writes, so any component with a context sees the
	 * service's last status. UNKNOWN when nothing is stored. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences
				("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio219952_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Otherwise
	 * the playlist is written and PLAYLIST_SAVED is broadcast with the file name, or ERROR on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if ((playlist == null) ||
				(fileName == null) ||
				("".equals(fileName))) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Send error broadcast.
			broadcastError(fileName, null);

		} else {

			setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field, and onDestroy skips cancelling it while the status is
			// SAVING.
			playlistLoader = 
				new Playlist.PlaylistFile
					(playlist);
			
			if (playlistLoader == null) {
				
			} else {
			
				try {
					playlistLoader.save(this, fileName);

					setStatus((PlaylistStatus.SAVED));

					// Send saved broadcast.
					Intent intent = new Intent();
					intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);

					sendBroadcast(intent);

				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);

					// Send error broadcast.
					broadcastError(fileName, null);

				}
			}
		}
		
	}

	/**
	 * commit() writes synchronously, so a receiver of a broadcast sent after this call already
	 * reads the new status through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences
				("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				
				editor.commit();
			}
		}
	}

	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null. STATUS comes from the field, so
	 * callers call setStatus first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(
				"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null) {
			intent.putExtra(
					"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null) {
			intent.putExtra(
					"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers reflect the persisted status, which stays in place until the next setStatus
	 * call, even across service instances.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader still pending or running is marked cancelled unless a save is in progress, so a
	 * save is never flagged as cancelled. A pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) &&
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}			
		
		if ((playlistExpander != null) &&
				(playlistExpander.isPending() ||
						playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}			
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			String action = intent.getAction();

			if ("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				String fileName = 
						intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				
				// The default of 86400000 ms is 24 hours.
				long maxAgeMillis = 
						intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								86400000L);
				
				if ((fileName == null) ||
						"".equals(fileName)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Send error broadcast.
					broadcastError(fileName, null);
					
				} else {

					Playlist playlist = 
							loadPlaylist(fileName, maxAgeMillis);
					
					// playlistExpander may still hold a builder from an earlier EXPAND handled by
					// this instance, so its cancel state also turns this load into
					// CANCELLED_LOADING.
					if (cancelled ||
							((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Send error broadcast.
						broadcastError(fileName, null);

					} else if (playlist == null) {

						// Send not-loaded broadcast.
						Intent intent1 = new Intent();
						intent1.setAction("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						intent1.putExtra(
							"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
											
						intent1.putExtra(
								"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
					
						sendBroadcast(intent1);

					} else if (playlist != null) {
						
						if (playlist != null) {

							// Send loaded broadcast.
							Intent intent2 = new Intent();
							intent2.setAction(
									"com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before broadcasting so receivers calling getCurrentPlaylist get
							// the new playlist. The status stays FRESH from loadPlaylist.
							currentPlaylist = playlist;

							intent2.putExtra(
									"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
					
							sendBroadcast(intent2);

						}
					}
				}
				
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlistToExpand != null) {

					String playlistId = 
							playlistToExpand.id;
					
					// A missing extra gives 0, which is never a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = 
						intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					
					int titlesResId = 
						intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					
					int descriptionsResId = 
						intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					
					int trackTypesResId = 
						intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String fileName = 
						intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					
					// Only an empty name turns saving off. A missing (null) name still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(fileName)) {
						saveAfterExpanding = 
							intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);						
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Send error broadcast.
						broadcastError(null, playlistToExpand.id);

						expandedPlaylist = null;
					} else if (playlistToExpand != null) {
						
						Resources resources = getResources();
						
						if (resources != null) {														
							// Stored in the field before building so that a CANCEL can call
							// cancel() on it mid-build.
							playlistExpander = 
									new Playlist.PlaylistBuilder
										(playlistToExpand.id, 
												playlistToExpand.name); 
							
							if (playlistExpander != null) {
								String[] fileNames = 
										resources.getStringArray(filesResId);
								
								String[] titles = 
										resources.getStringArray(titlesResId);
								
								String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								
								String[] trackTypes = 
										resources.getStringArray(trackTypesResId);

								playlistExpander.description = playlistToExpand.description;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.title = playlistToExpand.title;
								
								expandedPlaylist = 
										playlistExpander
											.addTracks(fileNames, titles, descriptions, trackTypes)
											.build(); 
							}								
						}
					}

					// A cancel seen on the builder outranks a built result.
					if ((playlistExpander != null) &&
							playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Send error broadcast.
						broadcastError(null, playlistId);						
						
					} else if (expandedPlaylist == null) {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Send error broadcast.
						broadcastError(null, playlistId);						
						
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						// Send broadcast.
						if (expandedPlaylist != null) {

							// Send expanded broadcast.
							Intent intent1 = new Intent();
							intent1.setAction(
									"com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before broadcasting so receivers see the expanded playlist.
							currentPlaylist = expandedPlaylist;

							intent1.putExtra(
									"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					
							sendBroadcast(intent1);

						}
						
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED does not remain the final status.
						if (saveAfterExpanding) {
							// Save the expanded playlist.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
										
					// Send error broadcast.
					broadcastError(null, null);						
				}								
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.action.SAVE".equals(action)) {				
				
				setStatus(PlaylistStatus.SAVING);

				String fileName = 
						intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
								
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);				
				
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while
	 * onHandleIntent is busy. The intent is still passed to super and queued, but onHandleIntent
	 * has no branch for it. stopSelf leads to onDestroy, which repeats the cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		if ((intent != null) &&
				"com.valneren.audiobible.holybible.hyby.Audio219952.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}			
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}	
}
