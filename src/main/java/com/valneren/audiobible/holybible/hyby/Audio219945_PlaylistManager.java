/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file,
 * checks its age and publishes it. EXPAND rebuilds the current playlist from string-array
 * resources and can save it afterwards. SAVE writes the current playlist to a file. CANCEL is
 * caught in onStartCommand on the main thread, so it can stop the loader or builder of the job
 * that is running. Each stage stores its status in SharedPreferences, where readStatus and the is*
 * helpers let other components poll it. Results go out as broadcasts, and the static
 * currentPlaylist is the playlist shared with callers.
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

public class Audio219945_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE writes
	 * whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread. It holds the file object of the latest load or save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * In-memory copy of the status last passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set to true only by CANCEL in onStartCommand. LOAD and EXPAND check it after their work
	 * returns.
	 */
	private volatile boolean cancelled;
	
	public Audio219945_PlaylistManager() {
		super("Audio219945_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loaded without cancel or failure and is fresh.
	 * Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled load
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age does not include how long the read
				// took.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// Example: with the default max age of 86,400,000 ms, a file stamped 25 hours
					// ago is 90,000,000 ms old, so it is STALE and null is returned. A timestamp
					// in the future also counts as stale. A max age of zero or less turns the
					// check off.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Gives UNKNOWN when nothing is stored. valueOf throws if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING. So does an IOException. Success sets SAVED, broadcasts PLAYLIST_SAVED and
	 * returns before the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent playlistSaved = new Intent();
				playlistSaved.setAction("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSaved);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the next step runs and
	 * readStatus elsewhere can see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status name so receivers can tell which stage failed. The filename and id are
		// added only when non-null.
		error.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			error.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			error.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader is the saver and is left to finish. Otherwise a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(
						"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked after the load returns, because CANCEL may arrive
					// while it runs. It overrides a playlist that did load, and that playlist is
					// dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								playlistLoaded.putExtra(
										"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoaded);
							}
						}
						else {
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing was loaded.
							playlistNotLoaded.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoaded.putExtra(
									"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoaded);
						}
					}
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Works on a local copy, so a setCurrentPlaylist call during the build does not
				// change the source.
				Playlist current = currentPlaylist;
				String playlistId = null;
				
				if (current != null) {
					playlistId = current.id;
					// Each ID defaults to 0, and getStringArray needs a real array resource.
					// Callers must therefore supply all four IDs.
					int filesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filenameToSave = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					
					// Saving needs the flag set and a filename that is not empty. A missing
					// filename passes this test, but savePlaylist rejects it with ERROR_SAVING.
					boolean expandThenSave = (!"".equals(filenameToSave) &&
							intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					}
					else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current id and name, copies the title,
							// author, description and category, and takes its tracks from the four
							// parallel arrays.
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								Playlist.PlaylistBuilder builder = expander;
								builder.title = current.title;
								builder.author = current.author;
								builder.description = current.description;
								builder.category = current.category;
								playlist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// A CANCEL that arrives during the build overrides any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent newPlaylist = new Intent();
							newPlaylist.setAction("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in LOAD.
							currentPlaylist = playlist;
							newPlaylist.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(newPlaylist);
						}
						
						// The status then moves from EXPANDED to SAVING and ends as SAVED or
						// ERROR_SAVING.
						if (expandThenSave)
							savePlaylist(playlist, filenameToSave);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is no id to report, so the error has neither
					// a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; if it is null the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued. So CANCEL takes effect at once instead
	 * of waiting behind the running job, which sees the flag and cancelled objects when its work
	 * returns.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.valneren.audiobible.holybible.hyby.Audio219945.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
