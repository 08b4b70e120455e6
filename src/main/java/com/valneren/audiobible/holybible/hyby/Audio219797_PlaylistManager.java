/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome as a broadcast. The playlist itself lives in the static
 * currentPlaylist: load and expand replace it, and save writes it out. Expand and save need it to
 * be set first, by an earlier load or by setCurrentPlaylist. Every step goes through setStatus,
 * which also writes the status to SharedPreferences so other components can poll it through
 * getStatus and the isX helpers. Cancel requests are handled in onStartCommand on the main thread,
 * which flags the running loader or builder for the worker to notice.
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
 * Android "Service" to load, build and save {@link Playlist Playlists}
 * asynchronously. Callers can {@link Context#startService(Intent) start}
 * instances of this {@link IntentService} and receive broadcasts on the
 * following results:
 *
 * <ul>
 * <li>Playlist was loaded, broadcasts
 * {@link #ACTION_BROADCAST_PLAYLIST_LOADED}.</li>
 * <li>Playlist was built (expanded), broadcasts
 * {@link #ACTION_BROADCAST_PLAYLIST_EXPANDED}.</li>
 * <li>Playlist was saved, broadcasts {@link #ACTION_BROADCAST_PLAYLIST_SAVED}.</li>
 * <li>Playlist was not loaded, broadcasts
 * {@link #ACTION_BROADCAST_PLAYLIST_NOT_LOADED}.</li>
 * <li>An error occurred, broadcasts {@link #ACTION_BROADCAST_ERROR}.</li>
 * </ul>
 *
 * <p>
 * The "not loaded" and error broadcasts carry {@link #EXTRA_STATUS} within
 * the {@link Intent} to tell the actual result.
 *
 * <p>
 * <b>Note:</b> The broadcast Intents do not contain the {@link Playlist}
 * itself. To retrieve the {@link Playlist}, callers must then invoke
 * {@link Audio219797_PlaylistManager#getCurrentPlaylist()}.
 */
public class Audio219797_PlaylistManager  extends IntentService {

	/**
	 * Request actions read by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String		ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.action.LOAD";
	private static final String		ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.action.EXPAND";
	private static final String		ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.action.SAVE";
	private static final String		ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.action.CANCEL";

	/**
	 * Result actions; every broadcast sent here also carries CATEGORY_DEFAULT.
	 */
	private static final String		ACTION_BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String		ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String		ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String		ACTION_BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String		ACTION_BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys; the resource-id extras default to 0 and the max age defaults to
	 * SHARED_PREF_MAX_AGE_MILLISECS when absent.
	 */
	private static final String		EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
	private static final String		EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
	private static final String		EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
	private static final String		EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String		EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is stored under this key as the PlaylistStatus name, so getStatus can turn it back
	 * with valueOf.
	 */
	private static final String		SHARED_PREF_FILE = "com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager";
	private static final String		SHARED_PREF_KEY_STATUS = "STATUS";
	// Default maximum age of a loaded playlist: one day
	private static final long		SHARED_PREF_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so it outlives this service instance, which stops once its queue is empty; broadcasts
	 * only announce that it changed.
	 */
	private static Playlist			currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it holds for the rest of this instance.
	 */
	private volatile boolean		cancelled;
	/**
	 * The loader and builder currently in use are kept here so a cancel or onDestroy can reach
	 * them mid-run.
	 */
	private volatile Playlist.PlaylistFile		playlistLoader;
	private volatile Playlist.PlaylistBuilder	playlistExpander;


	public Audio219797_PlaylistManager() {
		super(Audio219797_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * @param filename
	 *            Name of file to load
	 * @param maxAgeMillis
	 *            Maximum age of the stored playlist; not checked if not positive
	 * @return {@link Playlist}, or null if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Time is taken before load so the load's own duration isn't counted in the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A failed load sets ERROR_LOADING and returns null; a cancelled one returns null
				// and the caller reports it as CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: maxAgeMillis 86400000 and a file stamped 25 hours ago gives an age
					// of 90000000, which is over the limit, so the result is STALE and null; a
					// stamp in the future gives a negative age and is stale too.
					long age = now - playlistLoader.timestamp;
					if ((maxAgeMillis > 0)
							&& ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The Playlist is only built when the file is fresh or the age check is
						// off (maxAgeMillis of 0 or less).
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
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

	private void savePlaylist(Playlist plist, String filename) {
		// A missing playlist or an empty or null filename is reported as ERROR_SAVING, and the
		// filename extra is left out when it is null.
		if ((plist == null) || (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(plist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// SAVED is only set once save returns without throwing; any IOException turns into
				// ERROR_SAVING and an error broadcast.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * @param context
	 *            {@link Context} to use to obtain {@link SharedPreferences}
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status was ever stored; a stored string that isn't a
		// PlaylistStatus name makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(SHARED_PREF_FILE,
						Context.MODE_PRIVATE);
		if ((prefs != null)
				&& (prefs.contains(SHARED_PREF_KEY_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @param st
	 *            {@link PlaylistStatus} to keep and store in the
	 *            {@link SharedPreferences}
	 */
	private void setStatus(PlaylistStatus st) {
		// The field is updated first so a broadcast built right after reads the new status.
		status = st;
		SharedPreferences prefs =
				getSharedPreferences(SHARED_PREF_FILE,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, st.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers must call setStatus before
	 * broadcasting.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		// EXPANDING counts as both saving and loading, so isSaving and isLoading are both true
		// during an expand.
		return ((currentStatus == PlaylistStatus.SAVING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.EXPANDING));
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may still be busy, so cancelling happens
		// here rather than in the queue: the loader's state is set to CANCELLED and the builder is
		// told to stop.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() asks the service to stop, which leads to onDestroy; the intent is still
			// passed to super and queued, where onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save under way is not cancelled by the
		// service stopping.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null)
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a bad request briefly shows
				// as loading and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, SHARED_PREF_MAX_AGE_MILLISECS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist =
							loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after load returns and wins over any load result,
					// because onStartCommand may have set the flag or the loader state meanwhile.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
						if (loadedPlaylist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						} else {
							if (loadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, and before the
								// broadcast, so receivers can fetch it right away.
								currentPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// A local reference, not a copy, so a later setCurrentPlaylist call doesn't
					// change which playlist this expand reads.
					Playlist copyOfPlaylist = currentPlaylist;
					String playlistId = copyOfPlaylist.id;
					// The four array ids index resources read by getStringArray below, so callers
					// must supply all of them.
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when asked to and the filename isn't empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean
							save = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, copyOfPlaylist.id);
					} else if (copyOfPlaylist == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							// The builder keeps the source playlist's id and name; title, author,
							// description and category are copied over after it is created.
							playlistExpander = new Playlist.PlaylistBuilder(copyOfPlaylist.id, copyOfPlaylist.name);
							if (playlistExpander == null) {
								expandedPlaylist = null;
							} else {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = copyOfPlaylist.title;
								playlistExpander.author = copyOfPlaylist.author;
								playlistExpander.description = copyOfPlaylist.description;
								playlistExpander.category = copyOfPlaylist.category;
								// The four resource arrays are handed to addTracks, and the
								// builder it returns produces the expanded playlist.
								Playlist.PlaylistBuilder builder =
										playlistExpander.addTracks(filenames, titles, descriptions, trackTypes);
								expandedPlaylist = builder.build();
							}
						}
					}
					// A cancelled builder is reported as CANCELLED_EXPANDING even when a playlist
					// was built, using the id captured before expanding.
					if (((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// which carries only its id.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers first get
						// EXPANDED and then SAVED or ERROR.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds at that moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() takes care of this
			}
		}
	}

}
