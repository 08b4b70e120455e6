/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL intents are caught earlier in onStartCommand on the main thread and set flags that
 * the worker checks. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND uses as its base and SAVE writes out, so a playlist must be current before either does
 * useful work. Every step records a PlaylistStatus both in a field and in SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. Results go out as
 * broadcasts in the default category, and failures use a single error broadcast that carries the
 * status name.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.valneren.audiobible.holybible.hyby.Playlist.PlaylistBuilder;
import com.valneren.audiobible.holybible.hyby.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221689_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers; LOAD and EXPAND replace it only on success,
	 * and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by the worker, hence volatile; nothing
	 * here resets it, so once set it stays set for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can reach the job the
	 * worker is running and cancel it.
	 */
	private volatile PlaylistBuilder playlistBuilder;
	private volatile PlaylistFile playlistFile;
	/**
	 * Holds the last status set; broadcastError and the NOT_LOADED broadcast report its name, so
	 * setStatus has to run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio221689_PlaylistManager() {
		super("Audio221689_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file loaded and is fresh; every other outcome returns
	 * null and leaves the reason in the status for onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before load, so the time spent reading the file doesn't add to the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// On a cancelled load the status stays LOADING and null is returned; a failed load
				// sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example with the default maxAge of 86400000 ms: a file stamped 90000000 ms
					// before now gives an age above the limit, so it is STALE; a maxAge of 0 or
					// less skips the age test entirely.
					long age = now - playlistFile.timestamp;
					// With a maximum age set, a file that is too old or dated in the future is stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistFile.isCancelled()) {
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
	 * Works from any context without the service running, because it reads only the persisted
	 * value; with nothing stored the answer is UNKNOWN. valueOf needs the stored string to be an
	 * exact constant name, which setStatus provides by writing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty input ends as ERROR_SAVING with an error broadcast before any file is touched,
	 * for example a SAVE that arrives while currentPlaylist is still null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new PlaylistFile(playlist);
		if (playlistFile == null) {return;}
		
		try {
			playlistFile.save(this, fileName);
			// SAVED is stored before the broadcast, so receivers that check readStatus already see
			// it.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so when a following broadcast is sent the stored status
	 * already matches the field.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		
		// The status is also persisted so it can be read through readStatus()
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status comes from the field, so callers set the failure status first; fileName and
	 * playlistId are added only when non-null, so receivers must expect either one to be absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);}
		if (playlistId != null) {broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
		sendBroadcast(broadcast);
	}
	
	/**
	 * These read the persisted status, so they reflect the last value written by any instance, not
	 * a live check of the worker.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	@Override public void onDestroy() {
		// A file job that is still pending or running is marked cancelled, except while saving, so
		// a save in progress isn't stopped when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {playlistFile.state = PlaylistFile.LoaderState.CANCELLED;}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Intents arrive here one at a time on the worker thread, in the order they were queued.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				// Without a MAX_AGE extra, the file may be at most 86400000 ms, one day, old.
				final long maxAge = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					// Any cancel signal outweighs the load result, even when a playlist was read;
					// that playlist is then dropped and reported as CANCELLED_LOADING.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Made current before the broadcast goes out, so receivers can fetch
							// it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							
							broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS here is NOT_FOUND, STALE or ERROR_LOADING.
						broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				// Read once; without a current playlist there is nothing to expand, and the
				// request ends as ERROR_EXPANDING with no id.
				final Playlist originalPlaylist = currentPlaylist;
				
				if (originalPlaylist != null) {
					String originalPlaylistId = originalPlaylist.id;
					
					// Each id must name a string-array resource, because getStringArray throws
					// Resources.NotFoundException for an id it can't find, such as the default 0.
					int filesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String fileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					
					// An empty FILENAME turns saving off; a missing (null) one still lets the flag
					// be read, and savePlaylist then fails with ERROR_SAVING.
					boolean savePlaylist = false;
					if (!"".equals(fileName)) {savePlaylist = intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);}
					
					// Skip building the expanded playlist once cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the original's id and name, copies its
							// author, folder, title and description, and gets tracks from the four
							// resource arrays.
							playlistBuilder = new PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (playlistBuilder != null) {
								String[] folderFiles = res.getStringArray(filesResId);
								String[] currentFolderTitles = res.getStringArray(titlesResId);
								String[] currentFolderDescriptions = res.getStringArray(descriptionsResId);
								String[] currentFolderTrackTypes = res.getStringArray(trackTypesResId);
								playlistBuilder.author = originalPlaylist.author;
								playlistBuilder.folder = originalPlaylist.folder;
								playlistBuilder.title = originalPlaylist.title;
								playlistBuilder.description = originalPlaylist.description;
								newPlaylist = playlistBuilder.addTracks(folderFiles, currentFolderTitles, currentFolderDescriptions, currentFolderTrackTypes).build();
							}
						}
					}
					
					// The builder may have been cancelled while expanding
					if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (newPlaylist != null) {
						// When SAVE_AFTER_EXPANDING is set, the save below moves the stored status
						// on to SAVING and then to SAVED or ERROR_SAVING, so EXPANDED is visible
						// only briefly.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Made current before the broadcast, so receivers can read the
							// expanded playlist through getCurrentPlaylist.
							setCurrentPlaylist(newPlaylist);
							
							broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (savePlaylist) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job that is still
	 * running in onHandleIntent instead of waiting behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio221689.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {playlistFile.state = PlaylistFile.LoaderState.CANCELLED;}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// The intent is still passed to super below, which queues it like any other
				// intent; onHandleIntent does nothing for CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
