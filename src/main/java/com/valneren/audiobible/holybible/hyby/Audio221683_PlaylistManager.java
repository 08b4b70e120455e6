/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and accepts it only if it is young enough. EXPAND rebuilds the current
 * playlist from four string-array resources and can save it afterwards, and SAVE writes the
 * current playlist. Results go out as broadcasts carrying the filename or playlist id, and every
 * status change is also committed to private shared preferences so static queries can read it
 * without a service instance. A CANCEL intent is handled in onStartCommand on the main thread by
 * setting flags that the worker checks.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// things PlaylistManager Service should do:
//	EXPAND
//	LOAD
//	SAVE

public class Audio221683_PlaylistManager extends IntentService {
	// constants
	private static final long DEFAULT_MAX_AGE_MILLSECS = 1000 * 60 * 60 * 24;	// 1 day

	// static data
	private static Playlist currentPlaylist;

	// persistent state data
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// transient data
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel work.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the parsed playlist only when the file loads, was not cancelled, and is within
	 * maxAgeMillis. Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
	 * ERROR_LOADING). A cancelled load returns null without changing status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// The age is measured from before the read, so time spent loading does not count
				// toward it.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageMillis = now - playlistFile.timestamp;
					// A maxAgeMillis of zero or less disables the check, and a timestamp in the
					// future (negative age) counts as stale. Example: with the default 86,400,000
					// and a file saved 90,000,000 ms ago, the limit is exceeded and the status
					// becomes STALE.
					if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Reads what setStatus committed, so callers outside the service see the worker's
		// progress; with no stored key the result stays UNKNOWN.
		SharedPreferences appPrefs = context.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager", MODE_PRIVATE);
		if ((appPrefs != null) && appPrefs.contains("STATUS")) {
			String statusString = appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}

		return result;
	}	

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input skips straight to the error path at the end.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(intent);

				// Returning here keeps a successful save from falling through to ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on rejected input or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences appPrefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager", MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step or broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the failing status first, because the broadcast reports whatever status holds
	 * now; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Audio221683_PlaylistManager() {
		super("Audio221683_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A pending or running file load is marked cancelled, but not while a save is in progress;
		// a pending or running build is cancelled either way.
		if ((status != PlaylistStatus.SAVING) && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before any check, so status queries reflect the request at
				// once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLSECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);
					// Three signals are checked because CANCEL can arrive from the main thread
					// while the load runs: the service flag, the file loader's state and the
					// builder's state.
					if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent notify = new Intent();
								notify.setAction("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notify.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers can read it through
								// getCurrentPlaylist.
								currentPlaylist = p;
								notify.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(notify);
							}
						} else {
							Intent notify = new Intent();
							notify.setAction("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE for
							// a file past its maximum age.
							notify.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
							notify.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(notify);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// EXPAND works from the current playlist and carries its id, title and metadata
				// into a new builder.
				Playlist p = currentPlaylist;
				String playlistId = null;
				if (p != null) {
					playlistId = p.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesArrayRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descArrayRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesArrayRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					
					// Only an empty filename is excluded here; with a null filename, saving is
					// still attempted and savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, p.id);
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(p.id, p.title);
							if (builder != null) {
								String [] files = res.getStringArray(filesArrayRes);
								String [] titles = res.getStringArray(titlesArrayRes);
								String [] descriptions = res.getStringArray(descArrayRes);
								String [] trackTypes = res.getStringArray(typesArrayRes);

								builder.description = p.description;
								builder.title = p.title;
								builder.author = p.author;
								builder.category = p.category;
								result = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled build takes precedence over any result, so a playlist built
					// after CANCEL is neither published nor saved.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent notify = new Intent();
							notify.setAction("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							notify.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(notify);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see the expand
						// before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					// With no current playlist to expand, the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so it can reach
		// work already running on the worker thread; onHandleIntent would only see CANCEL after
		// the current intent finishes.
		if ((intent != null) && "com.valneren.audiobible.holybible.hyby.Audio221683.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// stopSelf leads to onDestroy, which cancels whatever is still pending or running.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
