/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome twice: as a status enum name committed to shared preferences and
 * as a broadcast. LOAD reads a playlist file and, if it is fresh enough, publishes it as the
 * static current playlist. EXPAND rebuilds that current playlist with tracks from four
 * string-array resources and can then save it. SAVE writes the current playlist to a file. CANCEL
 * is handled in onStartCommand before the intent is queued, so it can flag the loader or builder
 * that is working. The volatile fields carry that flag across threads.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221682_PlaylistManager extends IntentService {
	/**
	 * Extra keys shared by request intents and result broadcasts; FILENAME_EXTRA travels both
	 * ways, STATUS_EXTRA and PLAYLIST_ID_EXTRA only in broadcasts.
	 */
	public static final String FILENAME_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String FILES_RES_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String STATUS_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
	
	public static final String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Status is stored under STATUS_PREF in this preferences file as PlaylistStatus.name(), so
	 * readStatus can turn it back with valueOf.
	 */
	public static final String PREFERENCES_NAME = "com.valneren.audiobible.holybible.hyby.Audio221682.PlaylistManager";
	public static final String STATUS_PREF = "STATUS";
	
	public static final long MILLISECS_PER_DAY = 86400000;
	/**
	 * Used when a LOAD intent has no MAX_AGE_EXTRA, so a file older than one day counts as STALE.
	 */
	public static final long DEFAULT_MAX_AGE = MILLISECS_PER_DAY;
	
	/**
	 * Written on the main thread by a CANCEL in onStartCommand and read on the worker thread;
	 * volatile makes the write visible there.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader and builder in use are kept in fields so onStartCommand and onDestroy can cancel
	 * them from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the last value passed to saveStatus; broadcastError and the NOT_LOADED broadcast
	 * send it as STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Process-wide playlist: LOAD and EXPAND replace it, SAVE writes it out, and getPlaylist and
	 * setPlaylist expose it to other classes.
	 */
	private static Playlist currentPlaylist;

	public Audio221682_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio221682_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the read is cancelled or fails, when the file is too old, or when it is
	 * missing. The saved status tells these cases apart, except after a cancel, where it stays as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (null != playlistFile) {
			try {
				// The clock is read before the load, so the time spent reading the file is not
				// added to its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long millisecsSinceLastUpdate = now - playlistFile.timestamp;
					// A maxAge of zero or less turns the age check off. A timestamp later than
					// now counts as stale. With the one-day default, a file written 25 hours ago
					// is 90000000 ms old, which exceeds 86400000, so it is STALE.
					if (maxAge <= 0 || (millisecsSinceLastUpdate >= 0 &&
					                    millisecsSinceLastUpdate <= maxAge)) {
						result = playlistFile.toPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					} else {
						saveStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistFile.isCancelled()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet; stored strings come only from
		// saveStatus, so valueOf gets a valid constant name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
		
		if (preferences != null) {
			if (preferences.contains(STATUS_PREF)) {
				result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static void setPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls to the
		// ERROR_SAVING tail below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (null != playlistFile) {
				try {
					playlistFile.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME_EXTRA, filename);
					sendBroadcast(broadcast);
					
					// Returning here keeps a successful save from reaching the error tail; an
					// IOException falls through to it.
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void saveStatus(PlaylistStatus newStatus) {
		// The field is set before the commit so a following broadcastError reports this status;
		// commit writes synchronously, so readStatus sees it once this returns.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			broadcast.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return (result == PlaylistStatus.LOADING ||
				result == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return (result == PlaylistStatus.SAVING ||
				result == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly, while the builder below is
		// cancelled whatever the status.
		boolean busy = (status != PlaylistStatus.SAVING &&
				        playlistFile != null &&
				        (playlistFile.isRunning() ||
				         playlistFile.isPending())); // <--- a playlist that is being
										             //      saved is left to finish
		if (busy)
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			Playlist newPlaylist;
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding is true for the whole read.
				saveStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);
				
				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A load counts as cancelled if the service flag, the loader or the builder
					// says so; CANCELLED_LOADING then replaces whatever status loadPlaylist
					// stored.
					if (!cancelled &&
					    (playlistFile == null || !playlistFile.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {

						if (loadedPlaylist != null) {
							newPlaylist = loadedPlaylist;

							if (newPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The static is replaced before sending, so a receiver calling
								// getPlaylist gets the new playlist.
								currentPlaylist = newPlaylist;
								broadcast.putExtra(FILENAME_EXTRA, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds what loadPlaylist stored, STALE, NOT_FOUND or
							// ERROR_LOADING, which lets receivers tell why nothing was loaded.
							broadcast.putExtra(STATUS_EXTRA, status.name());
							broadcast.putExtra(FILENAME_EXTRA, filename);
							sendBroadcast(broadcast);
						}
					} else {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				newPlaylist = null;
				saveStatus(PlaylistStatus.EXPANDING);
				
				// The static is read once into this local, so the rest of the branch works on one
				// playlist even if setPlaylist runs meanwhile.
				Playlist currentPlaylist = Audio221682_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;

					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0); // <--- returns 0 if not found
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0); // <--- returns 0 if not found
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0); // <--- returns 0 if not found
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0); // <--- returns 0 if not found
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs SAVE_AFTER_EXPANDING set; a null filename still passes the
					// empty check, and savePlaylist then ends in ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (null != playlistExpander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the current one's id, title, author,
								// description and category; only the tracks come from the
								// resources.
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.category = currentPlaylist.category;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Builder cancellation is checked first, so a cancel during the build wins
					// over any playlist it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio221682_PlaylistManager.currentPlaylist = newPlaylist;
							broadcast.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(newPlaylist, filename);
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored even when savePlaylist then rejects its arguments and stores
				// ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (ACTION_CANCEL.equals(action)) {
				// no action
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
