/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. It
 * reports results in two ways: a status value written to SharedPreferences, and broadcasts that
 * carry the file name or playlist id. The static currentPlaylist links the jobs. A load publishes
 * it, an expand reads it and replaces it with the built playlist, and a save writes it out. So an
 * expand or a save needs an earlier load, or a call to setCurrentPlaylist. A cancel is handled in
 * onStartCommand on the main thread, so it can stop a job the worker is already running.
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

public class Audio219898_PlaylistManager extends IntentService {
	
	/**
	 * Error broadcasts always carry STATUS_EXTRA with the current status name. They add
	 * FILENAME_EXTRA or PLAYLIST_ID_EXTRA only when those are non-null.
	 */
	public static final String ERROR_BROADCAST_ACTION = "com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.ERROR";
	/**
	 * Carries only FILENAME_EXTRA. Receivers get the loaded playlist through getCurrentPlaylist,
	 * which is set before this is sent.
	 */
	public static final String LOAD_FINISHED_BROADCAST_ACTION = "com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends uncancelled but yields no playlist. STATUS_EXTRA then says STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	public static final String LOAD_CANCELLED_BROADCAST_ACTION = "com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXPAND_FINISHED_BROADCAST_ACTION = "com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String SAVE_FINISHED_BROADCAST_ACTION = "com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * These three actions are handled in onHandleIntent, while CANCEL_ACTION does its work in
	 * onStartCommand.
	 */
	public static final String LOAD_ACTION = "com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager.action.CANCEL";
	
	public static final String FILENAME_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds that defaults to 86400000 (24 hours) when absent. Zero or a negative
	 * value turns off the age check.
	 */
	public static final String MAX_AGE_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
	
	/**
	 * These four ids name string arrays resources for the expand job. Each defaults to 0 when the
	 * extra is missing.
	 */
	public static final String FILES_RES_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
	/**
	 * This flag is honoured only after a successful expand, and only when FILENAME_EXTRA is not
	 * the empty string.
	 */
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Status is kept in this preferences file, so the static query methods can read it from any
	 * component without access to a service instance.
	 */
	private static final String PREFERENCES_FILENAME = "com.valneren.audiobible.holybible.hyby.Audio219898.PlaylistManager";
	private static final String PREFERENCES_KEY__STATUS = "STATUS";
	
	/**
	 * Both fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	
	/**
	 * A cancel request sets this on the main thread, and the load and expand branches read it
	 * afterwards on the worker thread.
	 */
	private volatile boolean cancelRequested;
	/**
	 * This is the in-memory copy of the last value passed to setStatus. The broadcasts read their
	 * STATUS_EXTRA from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Because it is static, the playlist outlives any single service instance and is shared by the
	 * load, expand and save jobs.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel, failure, stale file, missing file or I/O error. Status is set to say
	 * which, except for cancel, which leaves it unchanged.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
		Playlist aPlaylist = null;
		// The file object is kept in a field so that a cancel request or onDestroy can mark it
		// CANCELLED while load() is running.
		playlistFile = new PlaylistFile();
		if (playlistFile == null) { return aPlaylist; }
		try {
			// The clock is read before loading, so age is measured from when the load began.
			long epochNow = System.currentTimeMillis();
			playlistFile.load(this, fileName);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				// Cancelled or failed. Leave aPlaylist null.
				if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// For example, with the default max of 86400000 and a file stamped 90000000 ms
				// ago, age exceeds the max and the result is STALE. A timestamp in the future
				// gives a negative age, which is also STALE.
				long age = epochNow-playlistFile.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					aPlaylist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return aPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFERENCES_KEY__STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREFERENCES_KEY__STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Lets callers provide the source for EXPAND or SAVE without running a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise the
	 * status goes SAVING then SAVED, followed by SAVE_FINISHED, or ends at ERROR_SAVING on an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile here matters for onDestroy, which skips cancelling it while
		// status is SAVING.
		playlistFile = new PlaylistFile(playlist);
		if (playlistFile == null) { return; }
		try {
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(SAVE_FINISHED_BROADCAST_ACTION);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
	        sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field is updated first, and commit() then writes the preference synchronously. As a
	 * result, the static readers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFERENCES_KEY__STATUS, status.name());	
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * STATUS_EXTRA comes from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
        	errorIntent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
        	errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(errorIntent);
	}
	
	/**
	 * All three queries read the persisted status rather than the field, so they work from any
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	public Audio219898_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audio219898_PlaylistManager");	
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is running, the file is left alone so that it is not interrupted. Any
		// pending or running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) ) {
				playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()) ) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Runs the task (load, expand, save or cancel) conveyed within the intent param.
	 * 
	 * Note that status keeps being updated. It is distinct from whether the 
	 * tasks have been cancelled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				
				// Load existing playlist
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// If the extra is missing, the maximum age defaults to one day in milliseconds.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, 86400000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylistFile(fileName, maxAgeMillis);
					// Cancellation is checked after the load returns. It overrides whatever status
					// loadPlaylistFile set and is reported through the error broadcast as
					// CANCELLED_LOADING.
					if ( cancelRequested || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// A null result here means the load was not cancelled but produced no
						// playlist. The status from loadPlaylistFile (STALE, NOT_FOUND or
						// ERROR_LOADING) is passed on to receivers.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(LOAD_CANCELLED_BROADCAST_ACTION);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					        broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
					        sendBroadcast(broadcastIntent);
						} else {
					        if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(LOAD_FINISHED_BROADCAST_ACTION);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // The playlist is published before the broadcast, so receivers can
						        // fetch it. The status stays FRESH, as set by loadPlaylistFile.
						        currentPlaylist = playlist;
						        broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
						        sendBroadcast(broadcastIntent);
					        }
						}
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {

				// Expand existing playlist
				setStatus(PlaylistStatus.EXPANDING);
				// The expand job builds from whatever the last load or setCurrentPlaylist stored.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// The id is captured up front so that every error broadcast below can name the
					// source playlist.
					final String playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String fileName = intent.getStringExtra(FILENAME_EXTRA);
					// A null file name passes this test. savePlaylist later turns that case into
					// ERROR_SAVING.
					final boolean saveAfterwards = (!"".equals(fileName) 
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder is stored in a field so that onStartCommand or
								// onDestroy can cancel it while addTracks or build runs.
								playlistBuilder = new PlaylistBuilder(sourcePlaylist.id,
										sourcePlaylist.title);
								if (playlistBuilder != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Title, author, description and category are copied from the
									// source, and the four arrays supply the tracks.
									playlistBuilder.title = sourcePlaylist.title;
									playlistBuilder.author = sourcePlaylist.author;
									playlistBuilder.description = sourcePlaylist.description;
									playlistBuilder.category = sourcePlaylist.category;
									playlist = playlistBuilder
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}																						
					}
					// The builder's own cancelled flag catches a cancel that arrived during the
					// build.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
					        // Status becomes EXPANDED and currentPlaylist is replaced before the
					        // broadcast. An optional save then moves the status on to SAVING and
					        // SAVED, or to ERROR_SAVING.
					        setStatus(PlaylistStatus.EXPANDED);
					        if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(EXPAND_FINISHED_BROADCAST_ACTION);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        currentPlaylist = playlist;
						        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						        sendBroadcast(broadcastIntent);
					        }
							if (saveAfterwards) {
								savePlaylist(playlist, fileName);
							}
						}
					}
				} else {
					// With no source playlist, the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (SAVE_ACTION.equals(action)) {
				
				// Save existing playlist
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// Whatever currentPlaylist holds is saved. If it is null, the save fails with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
				
			} else if (CANCEL_ACTION.equals(action)) {
				
				// Cancel (takes place in onStartCommand)
				
			}
		}	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job that
		// is already running on the worker. stopSelf then asks the service to stop, which leads to
		// onDestroy.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
		        stopSelf();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
