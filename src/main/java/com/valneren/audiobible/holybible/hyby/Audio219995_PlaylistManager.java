/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and keeps the latest result in a static field that other classes read through
 * getCurrentPlaylist. Each step records its progress in the status field and also commits it to
 * private shared preferences, so other components can check it through the static getStatus
 * helpers without binding to the service. Outcomes go out as broadcasts carrying filename, status
 * or playlist id extras. A CANCEL intent is handled on the main thread in onStartCommand, which
 * flags the active loader and builder so the worker sees the cancel when its current step returns.
 * EXPAND and SAVE work on whatever playlist is already in currentPlaylist, set by an earlier LOAD
 * or EXPAND or by setCurrentPlaylist.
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

public class Audio219995_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives the service instance; written on LOAD and EXPAND success and by
	 * setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag this object
	 * while onHandleIntent uses it on the worker thread; it holds the loader or the saver,
	 * whichever ran last.
	 */
	private volatile Playlist.PlaylistFile file;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent; the worker checks it after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status, sent as the STATUS extra in error and not-loaded
	 * broadcasts; setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio219995_PlaylistManager() {
		super("Audio219995_PlaylistManager");
	}
	
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	/**
	 * Returns a Playlist only when the file loads without failure or cancel and is fresh enough;
	 * every other case returns null and leaves the reason in status (STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING on cancel).
	 */
	private Playlist loadFromFile(String audiobible, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		file = new Playlist.PlaylistFile();
		if (file != null) {
			try {
				
				// Taken before the load, so the file's age is measured from the start of the
				// request and a slow read does not push it over the limit.
				long now = System.currentTimeMillis();
				
				file.load(this, audiobible);
		
				// On cancel no status is set here, so it stays LOADING. A load error without an
				// exception stores ERROR_LOADING.
				if (file.isCancelled() == false && file.hasFailed() == false) {
					long elapsed = now - file.timestamp;
					
					// A non-positive maxAge turns the age check off. Example: maxAge 86,400,000 ms
					// and a file saved 90,000,000 ms ago gives STALE and null; a timestamp later
					// than now makes elapsed negative and is also STALE.
					if (maxAgeMillisecs > 0
							&& (elapsed < 0 || elapsed > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = file.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					
				} else if (file.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the last stored status from the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Preference file name and key must match those used in setStatus, or the stored status is
		// never found.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager"
				, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// A stored string that does not match a constant name would make valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	/**
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty filename or null playlist fails at once with ERROR_SAVING; otherwise status
	 * moves SAVING then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an error
	 * broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String audiobible) {
		if (playlist == null || audiobible == null || "".equals(audiobible)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

	    	// setStatus runs first because broadcastError reads the status field for its STATUS
	    	// extra.
	    	broadcastError(audiobible, null);
			return;
		}
		// While status is SAVING, onDestroy leaves the file object alone, so a stop does not mark
		// an in-progress write as cancelled.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader held in the field, so onDestroy and CANCEL now see this saver.
		file = new Playlist.PlaylistFile(playlist);
		if (file != null) {
			
			try {
				
				file.save(this, audiobible);
		
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", audiobible);
				
				sendBroadcast(broadcastIntent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);

		    	broadcastError(audiobible, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value; all callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager"
				, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();				
			}
		}
	}

	/**
	 * STATUS is always added from the status field; filename and playlist id extras are added only
	 * when non-null, and EXPAND errors pass a null filename.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, so any ContextWrapper can use them; EXPANDING
	 * counts as busy in all three.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		
	}
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// The loader is cancelled on stop unless a save is underway; the builder is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (file != null && (file.isPending() || file.isRunning())) {
				file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before anything else, so a stop during the load leaves it
				// visible to getStatus; the default max age is 86,400 × 1000 = 86,400,000 ms.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				final long maxAgeInMillisecs = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

			    	broadcastError(filename, null);
				} else {
					Playlist playlist = loadFromFile(filename, maxAgeInMillisecs);
					
					// Cancellation is checked after loadFromFile returns, since CANCEL can arrive
					// on the main thread while the load runs.
					if (cancelled || (file != null && file.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

				    	broadcastError(filename, null);
				    	
					} else if (playlist == null) {
						// Reached for a stale, missing or failed file; the STATUS extra tells
						// receivers which.
						Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	
				    	broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
				    	broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
				    	sendBroadcast(broadcastIntent);
					} else {
						// Broadcast PlaylistLoaded notification
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	
					    	// Stored before the broadcast so receivers that call
					    	// getCurrentPlaylist get the new playlist; status stays FRESH after a
					    	// successful load.
					    	currentPlaylist = playlist;
					    	broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
					    	
					    	sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND rebuilds the tracks of currentPlaylist from four string-array resources
				// and keeps its id, name and metadata.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local snapshot, so a change to the static field during the build does not affect
				// this run.
				final Playlist playlist = currentPlaylist;
		    	
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					
				} else {
					String playlistId = playlist.id;
		    	
					// All four resource ids must be supplied; the default 0 is not a valid
					// resource id and getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					
					// Only an empty string is rejected here; a missing (null) filename passes, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError((String)null, playlist.id);
						
					} else {
						// Expand the playlist from the resource arrays
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so CANCEL or onDestroy can cancel it from the main
							// thread while tracks are added or built.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
				    			final String[] titles = resources.getStringArray(titlesResId);
				    			final String[] descriptions = resources.getStringArray(descriptionsResId);
				    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			
				    			// Restore previous metadata
				    			builder.title = playlist.title;
				    			builder.author = playlist.author;
				    			builder.description = playlist.description;
				    			builder.category = playlist.category;
				    			
				    			expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
				    				.build();
							}
										
						}
					}
					// Checked after build because builder.cancel can be called from the main
					// thread during addTracks or build.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError((String)null, playlistId);
						
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError((String)null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast PlaylistExpanded notification
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	
					    	// Set before the broadcast, as in LOAD, so receivers read the expanded
					    	// playlist.
					    	currentPlaylist = expandedPlaylist;
					    	broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					    	
					    	sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							
							// Save the expanded playlist to the given file
							savePlaylist(expandedPlaylist, filename);
							
						}
					}
				}
				
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if it is null the request ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the job already
	 * running instead of waiting behind it; super still queues the CANCEL, and onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219995.PlaylistManager.action.CANCEL".equals(action)) {
				
					cancelled = true;
					if (file != null) {
						file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
					}
					if (builder != null) {
						builder.cancel();
					}
				// Asks the service to stop, which leads to onDestroy cancelling whatever is still
				// pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
