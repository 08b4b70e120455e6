/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest good result in a static playlist that any activity can read, and reports each
 * outcome by broadcast. Every step records a status both in the volatile field and in shared
 * preferences under "STATUS", so the static helpers can read it from any context without a service
 * instance. CANCEL is acted on in onStartCommand on the main thread, where it marks the running
 * loader or builder while onHandleIntent is still busy. EXPAND works on whatever LOAD or
 * setCurrentPlaylist last stored, so one of them must run first.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221693_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance: IntentService stops once its queue is
	 * empty, and the next request's new instance still sees this value.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; savePlaylist reuses it for the writer too.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a CANCEL request sets this and nothing clears it, so it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy used for broadcasts; the static getters read the preferences copy that
	 * setStatus writes alongside it.
	 */
	private volatile PlaylistStatus status;
	
	public Audio221693_PlaylistManager() {
		super("Audio221693_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}

	// these static methods may be called from any activity in the life of the app
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean loading = false;
		// EXPANDING counts in both this and isSavingOrExpanding, so a caller waiting on a load or
		// on a save also waits out an expansion.
		PlaylistStatus s = getStatus(context);
		loading = ((s == PlaylistStatus.LOADING) || 
			(s == PlaylistStatus.EXPANDING));
		
		return loading;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean saving = false;
		PlaylistStatus s = getStatus(context);
		saving = ((s == PlaylistStatus.SAVING) || 
			(s == PlaylistStatus.EXPANDING));
		
		return saving;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		PlaylistStatus s = getStatus(context);
		expanding = (s == PlaylistStatus.EXPANDING);
		
		return expanding;
	}
	
	/**
	 * Reads the status last committed by setStatus from any instance; the stored text is always an
	 * enum name(), which valueOf turns back into the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
			"com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager", MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS"))
			rv = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return rv;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets callers seed the playlist that EXPAND and SAVE work on without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While SAVING the loader field holds the writer, so it is not marked cancelled and the
		// write is left to finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				// Only a pending or running loader is marked; a finished one keeps its end state.
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String filename;
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // which playlist file are we loading?
                filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");

                // how old the saved file can be before it is treated as stale
                long maxAgeMsecs = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 1 day
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist newpl = loadPlaylist(filename, maxAgeMsecs);
                    // note: PlaylistStatus = FRESH | STALE | NOT_FOUND | ERROR_LOADING
                    // but if cancelled then CANCELLED_LOADING

                    if (cancelled || (loader != null) && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        // Cancellation wins even when newpl is non-null: the loaded playlist is
                        // dropped and currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newpl != null) // loaded and not cancelled
                    {
                        if (newpl != null) // got loaded playlist
                        {
                            Intent i = new Intent();
                            i.setAction("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a load that finished without
                            // cancellation.
                            currentPlaylist = newpl;
                            i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // loadPlaylist has already set the reason, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, which receivers get in the STATUS extra.
                        Intent i = new Intent();
                        i.setAction("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.action.EXPAND".equals(action))
            {
                boolean save = false;
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId, titlesResId, descsResId, typesResId;

                Playlist newpl = null;
                // Without a current playlist nothing can be expanded, so the else branch reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist citem = Audio221693_PlaylistManager.getCurrentPlaylist();
                if (citem != null)
                {
                    String playlistId = citem.id;
                    // A missing extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test too; if SAVE_AFTER_EXPANDING is set,
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        save = intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!cancelled)
                    {
                        if (citem != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // Stored in the field before building so a CANCEL arriving
                                // mid-build can call cancel() on it.
                                expander = new Playlist.PlaylistBuilder(citem.id, citem.title);
                                if (expander != null)
                                {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descs = res.getStringArray(descsResId);
                                    String[] types = res.getStringArray(typesResId);
                                    // The title, author, description and category carry over from the
                                    // current playlist into the expanded one.
                                    expander.title = citem.title;
                                    expander.author = citem.author;
                                    expander.description = citem.description;
                                    expander.category = citem.category;
                                    Playlist.PlaylistBuilder pb = expander.addTracks(files, titles, descs, types);
                                    newpl = pb.build();
                                }
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, citem.id);
                    }

                    // Checked after build, so a cancel during addTracks or build discards the new
                    // playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newpl != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newpl != null) // expanded and not cancelled
                        {
                            Intent i = new Intent();
                            i.setAction("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newpl;
                            i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", newpl.id);
                            sendBroadcast(i);
                        }
                        // The save starts only after the EXPANDED broadcast, moving status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(newpl, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                // Saves whatever the shared playlist holds; a null playlist or empty filename ends
                // in ERROR_SAVING.
                Playlist toSave = currentPlaylist;
                savePlaylist(toSave, filename);
            }
            else if ("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Writes through a PlaylistFile built from the playlist and held in the loader field, so
	 * onDestroy and onStartCommand can reach it like a load.
	 */
	private void savePlaylist(Playlist toSave, String filename)
	{
		boolean saved = true;
		if ((toSave == null) || (filename == null) || "".equals(filename))
			saved = false;
		if (saved)
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(toSave);
			try
			{
				// The assignment sets saved from the null test; a freshly constructed object is
				// never null, so saved stays true here.
				if (saved = (loader != null))
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// An IOException falls through to the same ERROR_SAVING path as bad input.
				saved = false;
			}
		}
		if (saved)
		{	
			Intent i = new Intent();
			i.setAction("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		}
		else
		{
			// One error status covers both rejected arguments and a failed write.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is young enough; every
	 * other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs)
	{
		Playlist rv = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before load so the file's read time does not add to its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !(loader.hasFailed()))
				{
					long age = now - loader.timestamp;
					// Example: maxAgeMsecs 86,400,000 and a timestamp 90,000,000 ms before now
					// give age 90,000,000, which is over the limit, so the file is STALE and null
					// returns; a timestamp in the future gives negative age and is STALE too;
					// maxAgeMsecs of 0 or less turns the check off.
					if ((maxAgeMsecs > 0) && ((age < 0) || (age > maxAgeMsecs)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						rv = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// no such file
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return rv;
	}
	
	/**
	 * commit writes synchronously, so a static getStatus call made right after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences prefs = getSharedPreferences(
			"com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		String action;
		
		if (i != null) {
			action = i.getAction();
			// This runs on the main thread before the intent is queued, which is why cancellation
			// takes effect while the worker is still in a long load or build.
			if ("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Asks the system to stop the service, which leads to onDestroy and its own cancel
				// of the loader and builder.
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}

	
	/**
	 * STATUS is always sent; load and save errors pass the filename, expand errors pass the
	 * playlist id, and either is left out when null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.valneren.audiobible.holybible.hyby.Audio221693.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}	
}
