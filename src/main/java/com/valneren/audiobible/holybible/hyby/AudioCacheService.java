/*
 * Keeps an audio download cache as a bound Android service and coordinates three helper services
 * by intents and broadcasts: FileDownloader fetches files, AudioCacheLoader reads a saved cache
 * map, and AudioCacheSaver writes one. Requests arrive as start intents routed by onStartCommand
 * or as direct calls from a bound client, and results come back through the three inner
 * BroadcastReceivers registered in onCreate. Those receivers update the shared cache map and
 * re-broadcast AudioCache.broadcast.* intents. Switching cache files is sequenced:
 * requestCacheLoad saves the current map first, and the saver receiver then loads the pending
 * file.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoader
{
	/**
	 * Name of the cache file whose contents are in the cache map; empty until a load succeeds, and
	 * requestCacheLoad uses that empty case to load without saving first.
	 */
	private String loadedFileName = "";
	private boolean isSaving;
	/**
	 * File name of the save in flight; saveCache ignores a second request for the same name, and
	 * the saver receiver only reacts to results carrying this name.
	 */
	private String savingFileName;
	private boolean isLoading;
	/**
	 * File name of the load in flight; it plays the same role for loadCache and the loader
	 * receiver as savingFileName does for saving.
	 */
	private String loadingFileName;
	/**
	 * File to load once the current save finishes, fails or is cancelled; empty when nothing is
	 * waiting.
	 */
	private String pendingFileName = "";
	/**
	 * Single listener set by a bound client; it is told of every item state change in addition to
	 * the STATUS_CHANGE broadcast.
	 */
	private CacheLoader.StatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler;
	/**
	 * Map of items keyed by download URL that every CacheLoader method delegates to; it becomes
	 * null in onDestroy, and the loader receiver replaces it with the map read from disk.
	 */
	private CacheLoader cache;

	public AudioCacheService()
	{
		this.loadedFileName = "";
		this.pendingFileName = "";
		this.cache = new AudioCacheMap();
		this.handler = new Handler();
	}

	/**
	 * Generic error broadcast with no message and an empty FILE extra, used when a helper service
	 * reports an error without its own message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FILE", "");
		this.sendBroadcast(intent);
	}

	/**
	 * Unlike the other broadcasts, this one carries the cache file name under the FILENAME extra,
	 * not an item under FILE.
	 */
	final void broadcastCancelled(final String name)
	{
		Intent intent = new Intent();
		intent.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME", name);
		this.sendBroadcast(intent);
	}

	/**
	 * Sends the enum constant's name, so receivers must rebuild the state with CacheState.valueOf.
	 */
	final void broadcastStatusChange(final String name, final CacheItem.CacheState cacheState)
	{
		Intent intent = new Intent();
		intent.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.STATUS", cacheState.name());
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FILE", name);
		this.sendBroadcast(intent);
	}

	/**
	 * Only an item in DOWNLOADING state causes a CANCEL start intent to FileDownloader; QUEUED
	 * items and all other states leave this method without any action.
	 */
	public final void cancelDownload(String name)
	{
		if (this.cache != null && name != null && name.length() > 0)
		{
			CacheItem.CacheState state = this.cache.getItemState(name);
			if (state != CacheItem.CacheState.QUEUED)
			{
				if (state == CacheItem.CacheState.DOWNLOADING)
				{
					Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", name);
					this.startService(intent);
				}
			}
		}
	}

	/**
	 * Returns false when nothing can be done, and true once the removal is started or the entry is
	 * cleared; the actual outcome of an on-disk delete comes later as a DELETED or ERROR broadcast
	 * from the DeleteTask callback.
	 */
	public final boolean deleteItem(final String name)
	{
		if (this.cache == null || name == null || name.length() <= 0)
			return false;

		if (!CachePolicy.isStorageAvailable())
			return false;

		if (!this.cache.isCached(name))
			return false;

		final String file;
		if (((file = this.cache.getFilePath(name)) != null && file.length() > 0))
		{
			if (new File(file).exists())
			{
				DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback()
				{
					// Runs after the background delete finishes, possibly after onDestroy has set
					// cache to null, which is why it checks cache before touching it.
					public final void onResult(boolean deleted)
					{
						if (AudioCacheService.this.cache == null)
						{
							return;
						}
						if (deleted)
						{
							AudioCacheService.this.cache.setItemCached(name, false);
							AudioCacheService.this.cache.setItemState(name, CacheItem.CacheState.READY);
							Intent intent = new Intent();
							intent.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.DELETED");
							intent.addCategory("android.intent.category.DEFAULT");
							intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", name);
							intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TO_PATH", file);
							AudioCacheService.this.sendBroadcast(intent);
						}
						else
						{
							// Failure leaves the item marked cached and reports the path it could
							// not delete, formatted into the localized message.
							String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, file);
							Intent intent = new Intent();
							intent.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.ERROR");
							intent.addCategory("android.intent.category.DEFAULT");
							intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE", message);
							intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FILE", name);
							AudioCacheService.this.sendBroadcast(intent);
						}
					}
				});

				task.execute(file);
			}
			else
			{
				// The file is already gone, so the entry is reset at once without starting a task
				// or sending a broadcast.
				this.cache.setItemCached(name, false);
				this.cache.setItemState(name, CacheItem.CacheState.READY);
			}
		}

		return true;
	}

	/**
	 * A cached item whose file still exists is not downloaded again unless overwrite is set; it is
	 * marked READY and announced as ALREADY_IN_CACHE, carrying the autoPlay flag along. Otherwise
	 * the item is queued and handed to FileDownloader, and progress arrives later through
	 * FileDownloaderReceiver.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoPlay)
	{
		if (this.cache == null || url == null || url.length() <= 0)
			return false;

		if (!overwrite && this.cache.isCached(url))
		{
			String filePath = this.cache.getFilePath(url);
			// If the map says cached but the file was removed from storage, control falls through
			// to a fresh download.
			if (new File(filePath).exists())
			{
				this.cache.setItemState(url, CacheItem.CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", url);
				intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TO_PATH", filePath);
				intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", autoPlay);
				this.sendBroadcast(intent);
				return true;
			}
		}

		if (!CachePolicy.isStorageAvailable())
			return false;

		// Setting QUEUED first creates the item in the map, so the downloader receiver's hasItem
		// checks pass for this URL.
		this.cache.setItemState(url, CacheItem.CacheState.QUEUED);
		// mkdirs makes sure the cache directory exists before a target path inside it is generated
		// and given to the downloader.
		new File(this.cache.getCacheDirectory()).mkdirs();
		String path = this.cache.generatePath(url);

		this.cache.setItemPath(url, path);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", url);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TO_PATH", this.cache.getFilePath(url));
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", autoPlay);
		// The downloader is always told not to overwrite, whatever the caller passed; overwrite
		// only affects the ALREADY_IN_CACHE shortcut above.
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.OVERWRITE", false);

		ArrayList<String> list;
		(list = new ArrayList<String>()).add("text/html");
		intent.putStringArrayListExtra("com.valneren.audiobible.holybible.hyby.extra.UNACCEPTABLE_MIME_TYPES", list);
		this.startService(intent);
		return true;
	}

	/**
	 * These CacheLoader methods forward to the map and return a neutral value (empty string, empty
	 * item, NONE or false) or do nothing once onDestroy has cleared it.
	 */
	@Override
	public final String generatePath(String name)
	{
		return cache != null ? this.cache.generatePath(name) : "";
	}

	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? this.cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem(String name)
	{
		return this.cache != null ? this.cache.getItem(name) : CacheItem.empty();
	}

	@Override
	public final String getFilePath(String name)
	{
		return cache != null ? this.cache.getFilePath(name) : "";
	}

	@Override
	public final String getItemName(String name)
	{
		return cache != null ? this.cache.getItemName(name) : "";
	}

	@Override
	public final CacheItem.CacheState getItemState(String name)
	{
		return cache != null ? this.cache.getItemState(name) : CacheItem.CacheState.NONE;
	}

	@Override
	public final boolean hasItem(String name)
	{
		return cache != null ? this.cache.hasItem(name) : false;
	}

	@Override
	public final boolean isCached(String name)
	{
		return cache != null ? this.cache.isCached(name) : false;
	}

	/**
	 * Starts AudioCacheLoader for fileName unless that same file is already loading; the result is
	 * handled by AudioCacheLoaderReceiver, which only accepts a reply naming loadingFileName.
	 */
	final void loadCache(String fileName)
	{
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFileName))
		{
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME", fileName);
		this.isLoading = true;
		this.loadingFileName = fileName;
		this.startService(intent);
		// A direct load of the waiting file satisfies the pending request, so it is cleared to
		// keep the saver receiver from loading it a second time.
		if (fileName.equals(pendingFileName))
		{
			pendingFileName = "";
		}
	}

	/**
	 * fileName must be non-null, since length() is called on it directly. With nothing loaded yet,
	 * the file is loaded at once; for example, with "a.dat" loaded and "b.dat" requested, "b.dat"
	 * becomes pending, "a.dat" is saved, and the saver receiver loads "b.dat" afterwards.
	 * Requesting the file already loaded only drops any pending switch.
	 */
	public final void requestCacheLoad(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (this.loadedFileName == null || this.loadedFileName.length() == 0)
			{
				this.loadCache(fileName);
				return;
			}

			// Save the current cache first; the pending file is loaded once saving finishes
			if (!fileName.equals(loadedFileName))
			{
				this.pendingFileName = fileName;
				this.saveCache(this.loadedFileName);
			}
			else
			{
				this.pendingFileName = "";
			}
		}
	}

	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable extra; the cast needs the map to be
	 * an AudioCacheMap, which holds for the instances created in the constructor, in onCreate and
	 * by the loader receiver.
	 */
	final void saveCache(String fileName)
	{
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME", fileName);
		this.isSaving = true;
		this.savingFileName = fileName;
		this.startService(intent);
	}

	@Override
	public final void setItemCached(String name, boolean cached)
	{
		if (cache != null)
		{
			this.cache.setItemCached(name, cached);
		}
	}

	@Override
	public final void setItemPath(String name, String path)
	{
		if (cache != null)
		{
			this.cache.setItemPath(name, path);
		}
	}

	@Override
	public final void setItemPosition(String name, int position)
	{
		if (cache != null)
		{
			this.cache.setItemPosition(name, position);
		}
	}

	@Override
	public final void setItemState(String name, CacheItem.CacheState state)
	{
		if (cache != null)
		{
			this.cache.setItemState(name, state);
		}
	}

	@Override
	public final void setItemStateAt(String name, int position, CacheItem.CacheState cacheState)
	{
		if (cache != null)
		{
			this.cache.setItemStateAt(name, position, cacheState);
		}
	}

	public final void setStatusListener(StatusListener statusListener)
	{
		this.statusListener = statusListener;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service, giving clients direct access to
		// its public methods.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		// A missing map or the shared EMPTY instance is replaced with a fresh map, so later writes
		// never land in a shared placeholder.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}

		// Relays each item state change both as a STATUS_CHANGE broadcast and to the bound
		// client's listener, which is read at call time so it can be set after this point.
		cache.setStatusListener(new CacheLoader.StatusListener()
		{
			public final void onStatusChanged(String name, CacheItem.CacheState state)
			{
				AudioCacheService.this.broadcastStatusChange(name, state);
				if (AudioCacheService.this.statusListener != null)
				{
					AudioCacheService.this.statusListener.onStatusChanged(name, state);
				}
			}
		});

		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and nulls the field, keeping registration and removal paired.
		if (this.downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valneren.audiobible.holybible.hyby.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
				this.registerReceiver(this.downloaderReceiver, filter);
			}
		}

		if (this.saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();

			if (this.saverReceiver != null)
			{
				this.registerReceiver(this.saverReceiver, filter);
				// Save and load bookkeeping starts clear whenever the matching receiver is
				// registered, so no earlier in-flight name blocks the first request.
				this.isSaving = false;
				this.savingFileName = "";
			}
		}

		if (this.loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();

			if (this.loaderReceiver != null)
			{
				this.registerReceiver(this.loaderReceiver, filter);
				this.isLoading = false;
				this.loadingFileName = "";
			}
		}
	}

	/**
	 * Receivers are removed and savingFileName is cleared before the final save, so the saveCache
	 * duplicate guard cannot block it. The saver's reply is no longer received here, and the cache
	 * is only nulled after saveCache has put it into the intent, since saveCache returns early on
	 * a null map.
	 */
	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver != null)
		{
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null)
		{
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.isSaving = false;
			this.savingFileName = "";
		}

		if (this.loaderReceiver != null)
		{
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.isLoading = false;
			this.loadingFileName = "";
		}

		this.saveCache(this.loadedFileName);
		if (this.cache != null)
		{
			this.cache.setStatusListener((CacheLoader.StatusListener) null);
		}

		this.cache = null;
	}

	/**
	 * Every branch returns 2, the value of Service.START_NOT_STICKY, so the system does not
	 * recreate the service with a null intent after killing it. START and SET_ITEM only start the
	 * service and do nothing else.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.valneren.audiobible.holybible.hyby.AudioCache.action.START"))
		{
			return 2;
		}

		if (action.equals("com.valneren.audiobible.holybible.hyby.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				// A missing or empty FILENAME extra falls back to the default cache file name;
				// LOAD_CACHE below applies the same default.
				fileName = "com.valneren.audiobible.holybible.hyby_cache.dat";
			}
			this.saveCache(fileName);
			return 2;
		}

		if (action.equals("com.valneren.audiobible.holybible.hyby.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "com.valneren.audiobible.holybible.hyby_cache.dat";
			}

			this.loadCache(filename);
			return 2;
		}

		if (action.equals("com.valneren.audiobible.holybible.hyby.AudioCache.action.SET_ITEM"))
		{
			return 2;
		}

		if (action.equals("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);

			this.download(fromUri, overwrite, autoplay);
			return 2;
		}

		if (action.equals("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE"))
		{
			this.deleteItem(intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI"));
			return 2;
		}

		return 2;
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again after all clients
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(final Intent intent)
	{
		return true;
	}

	/**
	 * Translates FileDownloader broadcasts into cache state updates and AudioCache broadcasts.
	 * Replies for URLs the map does not contain are ignored, which is why download() queues the
	 * item before starting the downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
			super();
		}

		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri))
				{
					final String toPath = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.TO_PATH");
					AudioCacheService.this.cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.valneren.audiobible.holybible.hyby.extra.TO_PATH", toPath);
					AudioCacheService.this.sendBroadcast(broadcast);
				}
			}

			if ("com.valneren.audiobible.holybible.hyby.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri))
				{
					final String toPath = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.TO_PATH");
					// The cached flag is set before the state change, so a status listener
					// reacting to DOWNLOADED already sees the item as cached.
					AudioCacheService.this.cache.setItemCached(fromUri, true);
					AudioCacheService.this.cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
					Intent broadcast = new Intent();
					broadcast.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.valneren.audiobible.holybible.hyby.extra.TO_PATH", toPath);
					broadcast.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", autoPlay);
					AudioCacheService.this.sendBroadcast(broadcast);
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri))
				{
					AudioCacheService.this.cache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromUri))
				{
					AudioCacheService.this.cache.setItemState(fromUri, CacheItem.CacheState.ERROR);
					final String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
					// A message from the downloader is forwarded together with the failing URL;
					// without one, only the generic error with an empty FILE extra is sent.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.ERROR");
						broadcast.addCategory("android.intent.category.DEFAULT");
						broadcast.putExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE", errorMessage);
						broadcast.putExtra("com.valneren.audiobible.holybible.hyby.extra.FILE", fromUri);
						AudioCacheService.this.sendBroadcast(broadcast);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheLoader. Only a reply naming the file currently loading is
	 * acted on, so late replies for an earlier request are dropped; each outcome clears the
	 * in-flight load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
			super();
		}

		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName))
				{
					AudioCacheService.this.loadedFileName = filename;
					// The parcelled map replaces the current one outright; any item changes made
					// to the old map since the load began are not carried over.
					AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.valneren.audiobible.holybible.hyby.extra.AUDIO_CACHE");
					if (filename.equals(AudioCacheService.this.pendingFileName))
					{
						AudioCacheService.this.pendingFileName = "";
					}

					// The new map instance needs the relay listener attached again, since the one
					// set in onCreate belongs to the replaced map.
					AudioCacheService.this.cache.setStatusListener(new CacheLoader.StatusListener()
					{
						public final void onStatusChanged(String name, CacheItem.CacheState state)
						{
							AudioCacheService.this.broadcastStatusChange(name, state);
							if (AudioCacheService.this.statusListener != null)
							{
								AudioCacheService.this.statusListener.onStatusChanged(name, state);
							}
						}
					});

					Intent broadcast = new Intent();
					broadcast.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.LOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(broadcast);
					AudioCacheService.this.isLoading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName))
				{
					broadcastCancelled(filename);
					AudioCacheService.this.isLoading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName))
				{
					broadcastError();
					AudioCacheService.this.isLoading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheSaver for the save in flight. Success, cancellation and error
	 * all clear the in-flight save and then load any pending file, so a cache switch goes ahead
	 * even when saving the old map failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
			super();
		}

		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName))
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.valneren.audiobible.holybible.hyby.AudioCache.broadcast.SAVED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(broadcast);
					AudioCacheService.this.isSaving = false;
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
					{
						// loadCache already clears pendingFileName when the names match, so the
						// reset afterwards also covers the case where loadCache returned early
						// because that file was already loading.
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName))
				{
					broadcastCancelled(filename);
					AudioCacheService.this.isSaving = false;
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName))
				{
					broadcastError();
					AudioCacheService.this.isSaving = false;
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
		}
	}
}
