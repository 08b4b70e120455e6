/*
 * Runs playlist loading, expanding and saving as queued background work: onHandleIntent handles
 * each LOAD, EXPAND or SAVE intent one at a time, while onStartCommand catches a CANCEL intent
 * early so it can flag work already running. A loaded or expanded playlist becomes the shared
 * static current playlist, which EXPAND and SAVE then read. Every status change goes through
 * setStatus, which also persists the status name in shared preferences. The static readStatus
 * helpers can therefore answer from another component without this service instance. Results and
 * failures go out as broadcasts carrying the file name, playlist ID or status.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219960_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by static callers; replaced after a successful load or
	 * expansion or by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never reset, so any later LOAD or EXPAND handled by this same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it to tell receivers why.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the named file into playlistFile and returns a playlist only when the load completed
	 * and the file is fresh enough. Otherwise it returns null after recording why (STALE,
	 * NOT_FOUND or ERROR_LOADING). A cancelled load returns null without changing status, leaving
	 * the caller to set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist loadedPlaylist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Captured before the load, so the age is measured from when the request started
				// rather than from when reading finished.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(Audio219960_PlaylistManager.this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with the default maxAge of 86400000 ms, a file stamped 90000000 ms
                    // ago is STALE, and a timestamp in the future gives a negative age, which is
                    // also STALE.
                    long fileAge = currentTime - playlistFile.timestamp;
                    // A non-positive maxAge disables the staleness check
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = playlistFile.toPlaylist(Audio219960_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN when none is stored; a stored
	 * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager", 0);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the file name. A
	 * null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(Audio219960_PlaylistManager.this, fileName);
					success = true;
					// Status is persisted before the broadcast, so a receiver that calls
					// readStatus already sees SAVED.
					setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}	
	
	/**
	 * commit writes synchronously, so the new status is stored before the caller's next step,
	 * usually a broadcast, runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name in the extra tells receivers which operation failed; the file name
	 * and playlist ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any component and
	 * reflect the last value written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio219960_PlaylistManager() {
		super("Audio219960_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// An expansion is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}	
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order, dispatching on the action
	 * string.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				// Without the extra, the freshness limit defaults to 86400000 ms, one day.
				long maxAge = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				Playlist playlist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after loading and outranks any result, so a playlist
					// loaded just before a CANCEL arrived is discarded and currentPlaylist keeps
					// its old value.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers can read it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is whatever loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND builds on the current playlist, so an earlier LOAD must have produced
				// one; otherwise it ends in ERROR_EXPANDING with no ID.
				Playlist oldPlaylist = currentPlaylist;
				
				if (oldPlaylist != null) {
					String playlistID = oldPlaylist.id;
					// An absent extra yields ID 0, which names no resource, so getStringArray
					// below would throw Resources.NotFoundException.
					int fileRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					// A save needs the flag set and a name other than the empty string; a null
					// name passes this check and is then refused by savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else {
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the old playlist's id and name and copies its
								// title, author, description and category, then adds the tracks
								// from the four resource arrays.
								expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(fileRes);
									String[] titles = resources.getStringArray(titleRes);
									String[] descriptions = resources.getStringArray(descriptionRes);
									String[] trackTypes = resources.getStringArray(trackTypesRes);
									expander.title = oldPlaylist.title;
									expander.author = oldPlaylist.author;
									expander.description = oldPlaylist.description;
									expander.category = oldPlaylist.category;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A CANCEL that arrives during addTracks or build is caught here and outranks
					// a built playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null) {
						// EXPANDED and its broadcast come before the optional save, which then
						// moves the status to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever currentPlaylist holds; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
	 * the load or expansion running on the worker thread. The CANCEL intent is still passed to
	 * super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
