/*
 * Runs playlist work for the app on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND builds a longer playlist from string-array resources on top of the
 * current one, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static readers such as isLoadingOrExpanding can
 * query progress from any Context. Results go out as broadcasts, and a loaded or expanded playlist
 * is stored in the static currentPlaylist before its broadcast is sent. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags and stops the loader or builder that the
 * worker thread is using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. 
 */
public class Audio219950_PlaylistManager extends IntentService { 
	/**
	 * Static, so one playlist is shared by every instance of the service and by callers of
	 * getCurrentPlaylist; only a successful LOAD or EXPAND, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel it while
	 * onHandleIntent on the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value written by updateStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast put its name in their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand, and nothing here clears it, so once a CANCEL arrives every later
	 * request to this instance also sees it.
	 */
	private volatile boolean cancelled;
	
	public Audio219950_PlaylistManager() {
		super("Audio219950_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads without failure or cancellation and is young
	 * enough, which also sets FRESH; otherwise it returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING. A maxAge of zero or less turns the age check off. Example: with maxAge
	 * 86,400,000 and a file saved 90,000,000 ms ago the result is STALE; a timestamp later than
	 * now also counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so a CANCEL arriving during load() can mark this loader cancelled.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
	    	try {
		        // Taken before load() so the time spent reading does not count toward the file's
		        // age.
		        long now = System.currentTimeMillis();
	    		loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeOnDisk = now - loader.timestamp;
					if (maxAge <= 0 || 
						(timeOnDisk >= 0 && timeOnDisk <= maxAge)) {
						playlist = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else
						updateStatus(PlaylistStatus.STALE);	// too old
				}
				else if (loader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// Must come before the IOException handler, since FileNotFoundException is a
				// subclass and would otherwise be caught there.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by updateStatus, so it works from any component; without a STATUS
	 * key it returns UNKNOWN, and Enum.valueOf throws IllegalArgumentException for a stored name
	 * that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
			ctxWrapper.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager", 
											Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(
						settings.getString("STATUS", 
										   PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING plus an
	 * error broadcast, as does an IOException from save().
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent in;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			
			// Stored in the loader field, which is why onDestroy leaves the loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
		
			        // Broadcast success
			        in = new Intent();
			        in.setAction("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        in.addCategory(Intent.CATEGORY_DEFAULT);
			        in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(in);
			        // Returning here keeps the success path from reaching the error status and
			        // broadcast below.
			        return;
			    }
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
				return;
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the static status readers see the new value as soon as
	 * this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = 
			getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager", 
								 Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field as it stands, so callers set the failure status with updateStatus
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent in = new Intent();
        in.setAction("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(in);
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the request in progress. The intent is still passed to super, which queues
	 * it, and onHandleIntent then does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			if ("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;	// Immediately set flag
				// Cancel loading or expanding
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // cancel
				if (expander != null)
					expander.cancel();
				// Stop the service
				this.stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running load is cancelled, but not while saving, since during a save the loader field
		// holds the save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // cancel
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself.
	 * 
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
										"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				// The default maxAge is 24 hours, that is 24*60*60*1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(
										"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 
										24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							// Broadcast success
							if (playlist != null) {
								Intent in = new Intent();
						        in.setAction("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_LOADED");
						        in.addCategory(Intent.CATEGORY_DEFAULT);
						        // Set before sendBroadcast so receivers calling getCurrentPlaylist
						        // already get the new playlist.
						        currentPlaylist = playlist;
						        in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
						        sendBroadcast(in);
						    }
						}
						else {
							// Broadcast error
					        Intent in = new Intent();
					        in.setAction("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        in.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status may be NOT_FOUND, STALE or ERROR_LOADING. It stays
					        // LOADING if the loader was cancelled without throwing.
					        in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
					        in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(in);
					    }
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if ("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion builds on currentPlaylist; with none loaded it ends in ERROR_EXPANDING
				// with a null playlist id.
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(
						"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
						"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra(
						"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
						"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
						"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					// A missing (null) filename still passes this test, in which case the later
					// savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
													intent.getBooleanExtra(
														"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
														false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so CANCEL or onDestroy can call cancel() on the
							// builder while it adds tracks.
							expander = new Playlist.PlaylistBuilder(
												oldPlaylist.id, 
												oldPlaylist.title);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy old playlist to new one as template
								expander.description = oldPlaylist.description;
								expander.title = oldPlaylist.title;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								// Add filenames and tracks
								expandedPlaylist = expander.
														addTracks(filenames, titles, descs, trackTypes).
														build();
							}
						}
					}
					// As in LOAD, a cancelled builder wins over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast success
						if (expandedPlaylist != null) {
							Intent in = new Intent();
					        in.setAction("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        in.addCategory(Intent.CATEGORY_DEFAULT);
					        // Replaced before the broadcast so receivers see the expanded playlist
					        // through getCurrentPlaylist.
					        currentPlaylist = expandedPlaylist;
					        in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", 
					        			expandedPlaylist.id);
					        sendBroadcast(in);
					    }
						
						// Saving runs in the same request, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			if ("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; if no playlist is loaded, savePlaylist
				// reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(
										"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else
			if ("com.valneren.audiobible.holybible.hyby.Audio219950.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in the onStartCommand() method
			}
		}
	}
}
