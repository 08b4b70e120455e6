/*
 * Runs playlist load, expand and save requests as an IntentService, so onHandleIntent handles them
 * one at a time on a worker thread. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later SAVE and EXPAND requests read. Load, expand and save each write a
 * PlaylistStatus both to a field and to shared preferences, so other components can poll it
 * through readStatus and its helpers. Outcomes are announced by broadcasts carrying the filename,
 * playlist id or status. A CANCEL intent is acted on in onStartCommand, which sets volatile flags
 * and cancels the loader or expander the worker may be using.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219967_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions for outcomes: LOADED carries EXTRA_FILENAME, EXPANDED carries
	 * EXTRA_PLAYLIST_ID, and NOT_LOADED also adds EXTRA_STATUS.
	 */
	private static final String BCAST_PLAYLIST_SAVED  = "com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Extra keys shared by incoming requests and outgoing broadcasts; the *_RES_ID extras name
	 * string-array resources read during EXPAND.
	 */
	private static final String EXTRA_PLAYLIST_ID     = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME        = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS          = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID          = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file and key holding the name of the last PlaylistStatus, so the status can be
	 * read without a reference to this service.
	 */
	private static final String PREFS_NAME = "com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD     = "com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE     = "com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL   = "com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND   = "com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.action.EXPAND";
	
	private static final String BCAST_ERROR    = "com.valneren.audiobible.holybible.hyby.Audio219967.PlaylistManager.broadcast.ERROR";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit used when a LOAD intent carries
	 * no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000l;
	
	/**
	 * Static so it persists between requests; replaced only after a successful load or expand, and
	 * read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand on the main thread and onHandleIntent on the worker thread
	 * both read and write these.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Set only by a CANCEL intent; nothing here sets it back to false.
	 */
	private volatile boolean canceled = false;
	
	public Audio219967_PlaylistManager() {
		super("Audio219967_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist currentPlaylist) { Audio219967_PlaylistManager.currentPlaylist = currentPlaylist; }

	/**
	 * Keeps the status in the field, which broadcasts read, and commits it synchronously to
	 * preferences so readStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status is stored; otherwise parses the stored name, which setStatus
	 * writes with name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish, since the loader is not cancelled while the status is
	 * SAVING; a pending or running expander is cancelled.
	 */
	@Override 
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Error broadcasts carry the current status so receivers can tell which operation failed, e.g.
	 * ERROR_SAVING versus CANCELLED_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind queued work; the intent is still passed on and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				canceled = true;
				if (playlistLoader != null) 
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
					// or at LOADING when its loader was cancelled.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of these conditions discards the result, even if a playlist was read; a
					// cancelled loader is one of them.
					if (canceled || (playlistLoader != null && playlistLoader.isCancelled()) 
					 || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// On success the status stays FRESH as set by loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, including when the loader reported an error without
						// throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename fails without reading any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Rebuilds currentPlaylist with extra tracks from string-array resources, keeping
				// its id, title, description, author and source.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist != null) {
					String playlistId = existingPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, so a save can still be requested;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (canceled) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
					} else if (existingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so CANCEL and onDestroy can cancel the build while
							// addTracks runs.
							playlistExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								playlistExpander.description = existingPlaylist.description;
								playlistExpander.title       = existingPlaylist.title;
								playlistExpander.author      = existingPlaylist.author;
								playlistExpander.source      = existingPlaylist.source;
								expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypesArray).build();
							}
						}
					}
					// Checked after the build, so a cancel arriving during addTracks discards the
					// result even if build returned a playlist.
					if (  (playlistExpander != null && playlistExpander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is set before the optional save, which then sets SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { 
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or missing filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The PlaylistFile is kept in playlistLoader so CANCEL can mark it; an IOException or invalid
	 * arguments fall through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist); 
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The time is taken before load, so age = now - file timestamp; e.g. with the default
	 * 86,400,000 ms limit, a file stamped 90,000,000 ms ago is STALE and null is returned. A
	 * maxAge of 0 or less disables the check; a timestamp later than now gives a negative age and
	 * counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load sets no status here, leaving LOADING for the caller to change
				// to CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileAge = now - playlistLoader.timestamp;
					if (maxAge <= 0l || (fileAge >= 0l && fileAge <= maxAge)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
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

}
