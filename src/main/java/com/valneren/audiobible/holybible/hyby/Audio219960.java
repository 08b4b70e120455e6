/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, sends play, pause, stop,
 * seek and next/previous requests to a bound AudioService, and reflects that service's state back
 * into the controls through broadcasts. The playlist is either built at once from resource arrays,
 * or, when expandable, loaded, expanded and saved as a JSON file by Audio219960_PlaylistManager,
 * whose results come back as broadcasts that replace the playlist field. A bound AudioCacheService
 * holds per-track cache records, which CacheSyncTask checks against files on disk and the
 * service's current track. onStart binds both services and registers three receivers, and onStop
 * undoes each of these. Shuffle and repeat modes persist in shared preferences, and the track-info
 * dialog flow runs from the context menu, through a fetch task, to showTrackInfo.
 */
package com.valneren.audiobible.holybible.hyby;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valneren.audiobible.holybible.hyby.AudioService.PlaybackState;
import com.valneren.audiobible.holybible.hyby.CacheItem.CacheState;
import com.valneren.audiobible.holybible.hyby.Playlist.AdvanceReason;
import com.valneren.audiobible.holybible.hyby.Playlist.PlaylistBuilder;
import com.valneren.audiobible.holybible.hyby.Playlist.PlaylistSource;
import com.valneren.audiobible.holybible.hyby.Playlist.RepeatMode;
import com.valneren.audiobible.holybible.hyby.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own listener for
 * playlist row clicks and row context menus, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio219960 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the nested runnables near the
	 * end of the class use the literal values 2 and 3, which must keep matching these two
	 * constants.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Request codes serve both as the stored pendingRequestCode and as the permission request
	 * code, and the switches in requestSetSoundPermission and onRequestPermissionsResult map each
	 * one to a RingtoneManager sound type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	
	/**
	 * Passed to startActivityForResult when opening the system write-settings screen;
	 * onActivityResult checks for it to resume the pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
    
    //---------------------------------------------------------------------------------------------
    
    private static boolean firstRun = true;
    
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    
    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once, and the share text
     * uses it to look up the app name.
     */
    int themeStyle = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
	
	private int toolbarColor;
    /**
     * These two hold the sound request and the track index while the write-settings or
     * storage-permission round trip is in progress; -1 in either means nothing is pending, and
     * every path that ends a request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy; most methods check
     * it for null before use because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart, so a failed bind leaves it false and
     * onStop then skips unbinding the cache connection.
     */
    private boolean cacheServiceBound;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private String statusText;
    
	/**
	 * Both colours are recomputed by applyToolbarTheme; the active one marks the transport buttons
	 * and enabled modes, the inactive one marks modes that are off.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	
	/**
	 * True when the playlist comes from Audio219960_PlaylistManager instead of the static resource
	 * arrays; it is saved across recreation and makes onRestart and onStop load or save the
	 * playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, onServiceConnected and refreshPlaylistAdapter start track 0 once and clear it;
	 * onCreate always sets it false.
	 */
	private boolean pendingAutoStart;
    /**
     * Remembers a refresh-animation request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the animation once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
     * it.
     */
    private boolean needRefreshAction;

    /**
     * Set true when the activity is being recreated for a configuration change and reset to false
     * in onPause.
     */
    private boolean retainingConfig;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound becomes true only when the connection callback arrives, while
     * serviceStartRequested marks a bindService call still waiting for it; onStart checks both to
     * avoid binding twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Phase of the paused-time blink; each tick of the blink runnable flips it.
     */
    private boolean blinkOn = false; 

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    
    /**
     * A single Toast is reused, so a new shuffle or repeat message replaces the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private CacheLoader cacheLoader;
    
    /**
     * These track-info fields are written by showTrackInfo, copied into the dialog views by
     * onPrepareDialog, and kept across recreation by onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info for this item is being fetched; it is restored after recreation so
     * the fetch can be started again.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back empty; isNewLastBadHtml skips a second
     * network fetch for the same URI. It is volatile because callbacks may write it off the main
     * thread.
     */
    volatile String lastBadHtml;
    
    boolean showingTrackInfo;

	private Playlist playlist;

    /**
     * Display rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int lastRotation = -1;
    
    /**
     * Reconciles the two playlists when the player service connects: if the service already holds
     * a non-empty playlist that isSameAs ours, the activity adopts the service's instance, so its
     * current index and state show in the list; if the service holds none or an empty one, it is
     * given ours. If the service holds a non-empty but different playlist, neither branch runs and
     * the service keeps it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder binder)
    	{
    		// The binder must be a ServiceBinder whose serviceRef holds the service; any other
    		// binder type makes this cast throw ClassCastException.
    		audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
    		serviceBound = true;
    		// Called only after audioService is set, because updateSeekBar enables the bar only
    		// when the service is playing this playlist.
    		updateSeekBar();
    		
    		// Restarts the time blink when the service is already paused on this playlist, since
    		// onStop stopped it.
    		if(isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused)
    		{
    			if(blinkController != null) blinkController.start();
    		}
    		
    		if(playlist != null && audioService != null)
    		{
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if(servicePlaylist != null && servicePlaylist.size() != 0)
    			{
    				if(playlist.isSameAs(servicePlaylist))
    				{
    					playlist = servicePlaylist;
    					// startIndex 0 and autoplay off mean that handing over or adopting the
    					// playlist does not start playback by itself; playback starts only through
    					// the explicit play intents.
    					audioService.startIndex = 0;
    					audioService.setAutoPlay(false);
    					
    					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    					if(adapter != null) adapter.setPlaylist(servicePlaylist);
    				}
    			}
    			else
    			{
    				audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
    			}
    			
    			// Deferred autostart runs here because playTrackAt needs a bound service to send
    			// its play intent.
    			if(pendingAutoStart)
    			{
    				playTrackAt(0);
    				pendingAutoStart = false;
    			}
    		}
    		
    		// Indicators are redrawn from the stored preferences, not from the service, so they
    		// show the user's last choice.
    		updateShuffleIndicator(loadShuffleMode());
    		updateRepeatIndicator(loadRepeatMode());
    	}
    	
    	@Override
    	public void onServiceDisconnected(ComponentName name)
    	{
    		// Only the flag is cleared; audioService keeps its reference until onDestroy.
    		serviceBound = false;
    	}
    };
    
    /**
     * When the cache service connects, it is asked to load the cache file and a CacheSyncTask is
     * started to check each playlist item's cache record against disk and playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder binder)
    	{
    		cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
    		cacheServiceBound = true;
    		cacheService.requestCacheLoad("Audio219960_cache.dat");
    		// The task's activity field must be set before execute, because doInBackground reads
    		// the playlist and both services through it.
    		cacheSyncTask = new CacheSyncTask();
    		cacheSyncTask.activity = Audio219960.this;
    		cacheSyncTask.execute();
    	}
    	
    	@Override
    	public void onServiceDisconnected(ComponentName name)
    	{
    		cacheServiceBound = false;
    		cacheLoader = null;
    	}
    };
    
    // Toggles the current time text on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
    	// Each tick shows the time when blinkOn is true and hides it when false, then flips the
    	// flag, so starting from false the ticks go hide, show, hide and so on.
    	public void run()
    	{
    		if(currentTimeView != null)
    		{
    			if(blinkOn) currentTimeView.setVisibility(View.VISIBLE);
    			else currentTimeView.setVisibility(View.INVISIBLE);
    			
    			blinkOn = !blinkOn;
    		}
    	}
    });
	
	//---------------------------------------------------------------------------------------------
    
    @Override
	protected boolean isToolbarEnabled()
    {
		return true;
	}

    /**
     * defaultColor -1 means no swatch colour, so the controls bar keeps its layout background;
     * contrastColor is passed on to applyToolbarTheme, where -1 again means the colour comes from
     * the toolbar theme.
     */
    @Override
	protected void onToolbarSwatchReady(int defaultColor, int contrastColor)
    {
		if(defaultColor != -1)
		{
			toolbarColor = defaultColor;
    		LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
    		if(controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
		}
		
        applyToolbarTheme(contrastColor);
	}
    
    @Override
	public String[] getParentClassNamesArray()
    {
    	// Parent activity class names come from a resource array rather than being fixed in code.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
	protected boolean isParentReachable()
    {
    	return navigationHelper.isReachable(this, "material");
    }
    
    @Override
	protected boolean isDetailActivity()
    {
    	return false;
    }
    
	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
    
    /**
     * Lower-cases the base word and adds a suffix, so it always returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
    	String eventName = "Audio";
    	return eventName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
	{
    	return this.getString(R.string.Audio219960_activity_title);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio219960_activity_title);
		
		// The controls are inflated from a ViewStub; passing View.NO_ID as the inflated id lets
		// the inflated root keep the id from its own layout file.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if(controlsView == null) controlsStub.setVisibility(View.GONE);
		}
		
		// Each transport and mode button routes to onClick, which tells them apart by view id;
		// buttons missing from the layout are skipped.
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if(next != null)
		{
			next.setOnClickListener(this);
		}
    
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
    

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes do not resize the view itself, so
		// notifyDataSetChanged does not trigger a full relayout.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
        
        if(themeStyle == -1) themeStyle = ThemeUtils.resolve(this); 
        
        // gettingTrackInfo becomes true when, before recreation, a fetch was running or the info
        // dialog was open; it makes the playlist load below use a zero max age.
        boolean gettingTrackInfo;
        if(savedInstanceState != null)
        {
        	this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// The key "LastBad7Html" must match the key written in onSaveInstanceState character
        	// for character, or the value comes back null.
        	this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	gettingTrackInfo = this.pendingItem != null || this.showingTrackInfo;
        	
        	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	this.statusText = savedInstanceState.getString("StatusText");
        	// Restores the last status line directly, without waiting for a service broadcast.
        	if(this.statusText != null) setTrackTitle(this.statusText);
        	
        	this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	gettingTrackInfo = false;
        }
        
        this.pendingAutoStart = false;
        
        // If the manager is already loading or expanding, its broadcast will deliver the playlist
        // later and only the flags are set here; otherwise an expandable playlist is loaded from
        // file and a fixed one is built from resource arrays right away.
        if(!Audio219960_PlaylistManager.isLoadingOrExpanding(this))
        {
        	this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219960_track_types, R.array.Audio219960_track_files);
        	if(this.playlistExpandable)
        	{
        		this.needRefreshAction = true;
        		// Max age is 0 when track info was showing or being fetched, otherwise 24 * 60 *
        		// 60 * 1000 = 86,400,000 ms, one day; the manager receives the value as
        		// MAX_AGE_MILLISECS.
        		this.loadPlaylistFromFile(this.showingTrackInfo || gettingTrackInfo? 0 : 24 * 60 * 60 * 1000);
        	}
        	else
        	{
        		PlaylistBuilder builder = new PlaylistBuilder(this);
        		builder.name = "Audio219960/playlist_698220_495624_219960";
        		// addTracks returns the builder that holds the tracks; source, modes and owner are
        		// set on it so the built playlist starts in the user's stored shuffle and repeat
        		// modes.
        		PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio219960_track_files,
        				R.array.Audio219960_track_titles, R.array.Audio219960_track_descriptions,
        				R.array.Audio219960_track_types);
        		tracksBuilder.source = PlaylistSource.AUTOMATIC;
        		tracksBuilder.shuffleMode = loadShuffleMode();
        		tracksBuilder.repeatMode = loadRepeatMode();
        		tracksBuilder.ownerClassName = getClass().getName();
            	this.playlist = tracksBuilder.build();
        		this.refreshPlaylistAdapter();
        	}
        }
        else
        {
        	// Only a fresh start computes the flags here; after recreation the values restored
        	// from the bundle are kept.
        	if(savedInstanceState == null)
        	{
        		this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
        				R.array.Audio219960_track_types, R.array.Audio219960_track_files);
        	}
        	
    		// An expansion already running gets its refresh animation back; if the menu does not
    		// exist yet, startRefreshAnimation defers it.
    		if(Audio219960_PlaylistManager.isExpanding(this))
    		{
                this.startRefreshAnimation();
    		}
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) lastRotation = display.getRotation();
		
		// -1 makes applyToolbarTheme take the icon colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
    }
	
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The running fetch is cancelled and the service reference dropped, so late callbacks find
		// no task and no service to act on.
		if(this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingItem = null;
		audioService = null;
	}

    /**
     * Binds the player and cache services and registers the three receivers; onStop reverses each
     * of these steps, so they are paired per start/stop cycle.
     */
    @Override
    protected void onStart()
	{
    	super.onStart();
    	
        this.streamType = PodcastPreferences.getPlayerType(this);
        
        // Both flags are checked so a bind still waiting for its callback is not issued a second
        // time.
        if(!this.serviceBound && !this.serviceStartRequested)
        {
	        this.serviceStartRequested = true;
	        
	    	// The START action and PLAYER_TYPE extra travel in the bind intent; BIND_AUTO_CREATE
	    	// creates the service if it is not running.
	    	Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null,
	    			this, AudioService.class);
	    	intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
	    	this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheServiceBound)
        {
	        this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each onStart
        // registers each receiver exactly once.
        if(audioServiceReceiver == null)
        {
			IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
    		if(audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(setRingtoneReceiver == null)
        {
    		IntentFilter intentFilter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if(setRingtoneReceiver != null) this.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        
        if(playlistManagerReceiver == null)
		{
	   		IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	    		
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) this.registerReceiver(playlistManagerReceiver, filter);
		}

        // Refreshes the seek bar at once for the case where the service was already connected.
        this.updateSeekBar();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// Always call the superclass so it can restore the view hierarchy.
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
	protected void onPause()
	{
		super.onPause();
    	
		// Saves the list scroll position and the player state on every pause, so
		// refreshPlaylistAdapter can scroll back to the same row later.
		this.savePlaylistPosition();
		this.retainingConfig = false;
	}
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
        // For expandable playlists the manager's last status decides the refresh: EXPANDED starts
        // a new expansion, SAVED reloads the file with a one-day max age, and any other status
        // does nothing.
        if(this.playlistExpandable)
        {
        	AdManager.refresh();
        	
        	PlaylistStatus status = Audio219960_PlaylistManager.readStatus(this);
        	if(status == PlaylistStatus.EXPANDED)
        	{
        		expandPlaylist();
        	}
        	else if(status == PlaylistStatus.SAVED)
        	{
        		this.loadPlaylistFromFile(24 * 60 * 60 * 1000);
        	}
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called by the system, as part of destroying an activity due to a configuration change,
        // when it is known that a new instance will immediately be created for the new configuration.
    	
    	this.retainingConfig = true;
    	// retainingConfig is set before the superclass runs, so it is already true when onStop and
    	// onDestroy follow.
    	return super.onRetainCustomNonConfigurationInstance();
    }
  
    /**
     * The keys written here must match those read in onCreate; the scroll offset is written only
     * while the info dialog is showing, so otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(this.pendingItem != null)
        	savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
        	View trackInfoScroller = this.trackInfoView.findViewById(R.id.scrollview);
        	if(trackInfoScroller != null)
        	{
        		this.trackInfoScrollY = trackInfoScroller.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        	}
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    	// The playlist file is saved on every stop unless the manager is already saving or
    	// expanding, so two file operations do not overlap.
    	if(this.playlistExpandable && !Audio219960_PlaylistManager.isSavingOrExpanding(this))
    		this.savePlaylistToFile();

    	// Cancelling the sync task means its onPostExecute skips the adapter refresh after the
    	// screen has stopped.
    	if(this.cacheSyncTask != null)
    	{
    		this.cacheSyncTask.cancel(true);
    		this.cacheSyncTask = null;
    	}
    	
		if(this.cacheServiceBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		// Unbinding a connection that is not bound throws IllegalArgumentException, so it is done
		// only while a bind was requested or is held.
		if(this.serviceBound || this.serviceStartRequested)
		{
			// Detach our existing connection.
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStartRequested = false;
		}
		
		if(this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null)
		{
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
        if(this.playlistManagerReceiver != null)
        {
    		this.unregisterReceiver(this.playlistManagerReceiver);
    		this.playlistManagerReceiver = null;
        }

        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if(this.blinkController != null) this.blinkController.stop();
        if(this.currentTimeView != null) this.currentTimeView.setVisibility(View.VISIBLE);

        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again after
        // restart; nulling seekBar also ends the progressUpdater loop at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        
        this.stopRefreshAnimation();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
        // showDialog calls this before every display of a dialog, so the info dialog is refilled
        // from the current track-info fields each time it opens.
        if(id == DIALOG_TRACK_INFO)
        {
    		if(this.showingTrackInfo)
    		{
        		if(this.trackInfoView != null)
        		{
        			TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        			if(titleView != null)
        			{
        				// A null or empty title shows a fixed placeholder string instead of a
        				// blank line.
        				if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
        					titleView.setText(this.trackInfoTitle);
        				else
        					titleView.setText(this.getString(R.string.track_has_no_title));
        			}
        			
        			View artistTextHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        			View artistTextDivider = this.trackInfoView.findViewById(R.id.artist_line);
        			TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        			// Each optional section, such as artist, album, year, shoutcast status and
        			// description, hides its heading, divider and text together when its value is
        			// null or empty, so no empty labelled section shows.
        			if(this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0)
        			{
            			if(artistTextHeading != null) artistTextHeading.setVisibility(View.GONE);
            			if(artistTextDivider != null) artistTextDivider.setVisibility(View.GONE);
            			if(artistTextView != null) artistTextView.setVisibility(View.GONE);
        			}
        			else
        			{
            			if(artistTextHeading != null) artistTextHeading.setVisibility(View.VISIBLE);
            			if(artistTextDivider != null) artistTextDivider.setVisibility(View.VISIBLE);
            			if(artistTextView != null)
            			{
            				artistTextView.setText(this.trackInfoArtist);
                			artistTextView.setVisibility(View.VISIBLE);
            			}
        			}
        			
        			View albumTextHeading = this.trackInfoView.findViewById(R.id.album_heading);
        			View albumTextDivider = this.trackInfoView.findViewById(R.id.album_line);
        			TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        			if(this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0)
        			{
            			if(albumTextHeading != null) albumTextHeading.setVisibility(View.GONE);
            			if(albumTextDivider != null) albumTextDivider.setVisibility(View.GONE);
            			if(albumTextView != null) albumTextView.setVisibility(View.GONE);
        			}
        			else
        			{
            			if(albumTextHeading != null) albumTextHeading.setVisibility(View.VISIBLE);
            			if(albumTextDivider != null) albumTextDivider.setVisibility(View.VISIBLE);
            			if(albumTextView != null)
            			{
	        				albumTextView.setText(this.trackInfoAlbum);
	            			albumTextView.setVisibility(View.VISIBLE);
            			}
        			}

        			View yearTextHeading = this.trackInfoView.findViewById(R.id.year_heading);
        			View yearTextDivider = this.trackInfoView.findViewById(R.id.year_line);
        			TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        			if(this.trackInfoYear == null || this.trackInfoYear.length() <= 0)
        			{
            			if(yearTextHeading != null) yearTextHeading.setVisibility(View.GONE);
            			if(yearTextDivider != null) yearTextDivider.setVisibility(View.GONE);
            			if(yearTextView != null) yearTextView.setVisibility(View.GONE);
        			}
        			else
        			{
            			if(yearTextHeading != null) yearTextHeading.setVisibility(View.VISIBLE);
            			if(yearTextDivider != null) yearTextDivider.setVisibility(View.VISIBLE);
            			if(yearTextView != null)
            			{
	        				yearTextView.setText(this.trackInfoYear);
	            			yearTextView.setVisibility(View.VISIBLE);
            			}
        			}

        			View shoutcastTextHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        			View shoutcastTextDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
        			TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        			if(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0)
        			{
            			if(shoutcastTextHeading != null) shoutcastTextHeading.setVisibility(View.GONE);
            			if(shoutcastTextDivider != null) shoutcastTextDivider.setVisibility(View.GONE);
            			if(shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
        			}
        			else
        			{
            			if(shoutcastTextHeading != null) shoutcastTextHeading.setVisibility(View.VISIBLE);
            			if(shoutcastTextDivider != null) shoutcastTextDivider.setVisibility(View.VISIBLE);
            			if(shoutcastTextView != null)
            			{
	        				shoutcastTextView.setText(this.trackInfoShoutcast);
	            			shoutcastTextView.setVisibility(View.VISIBLE);
            			}
        			}

        			View descTextHeading = this.trackInfoView.findViewById(R.id.description_heading);
        			View descTextDivider = this.trackInfoView.findViewById(R.id.description_line);
        			TextView descTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        			if(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0)
        			{
            			if(descTextHeading != null) descTextHeading.setVisibility(View.GONE);
            			if(descTextDivider != null) descTextDivider.setVisibility(View.GONE);
            			if(descTextView != null) descTextView.setVisibility(View.GONE);
        			}
        			else
        			{
            			if(descTextHeading != null) descTextHeading.setVisibility(View.VISIBLE);
            			if(descTextDivider != null) descTextDivider.setVisibility(View.VISIBLE);
            			if(descTextView != null)
            			{
	        				descTextView.setText(this.trackInfoDescription);
	            			descTextView.setVisibility(View.VISIBLE);
            				
	        				// The saved scroll offset is restored only when a description exists;
	        				// the scroll is posted so it runs after the dialog lays out the new
	        				// text, because a ScrollView clamps its scroll to its content's
	        				// current height.
	        				final ScrollView trackInfoScroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
	        				if(trackInfoScroller != null)
	        				{
	        					trackInfoScroller.post(new Runnable()
	        					{
	        						public void run()
	        						{
	        							trackInfoScroller.scrollTo(0, Audio219960.this.trackInfoScrollY);
	        						}
	        					});
	        				}
            			}
        			}
        		}
    		}
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
        	// The pending item is copied to a final local so the listener callbacks keep it after
        	// pendingItem is cleared.
        	final AudioItem item = this.pendingItem;
        	
        	if(item != null)
        	{
        		if(item.type.isLiveStream())
        		{
        			// A live stream is fetched only when its URI differs from lastBadHtml;
        			// repeating a stream that just failed goes straight to empty metadata. For
        			// example, after stream X returned nothing, opening X again shows only its
        			// title without another request.
        			if(this.isNewLastBadHtml(item.uri))
        			{
        				this.pendingItem = item;

	        			TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
	        			{
	        				@Override
							public void onTrackInfo(TrackMetadata metadata)
		            		{
	        					Audio219960.this.showTrackInfo(item, metadata);
	            			}
	        			};
	        			
	        			// The task is stored in trackInfoTask so the progress dialog's cancel
	        			// listener and onDestroy can cancel it.
	        			MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoListener);
	        			this.trackInfoTask = metadataTask;
	        			metadataTask.execute(new String[] { item.uri });
        			}
        			else
        			{
        				this.showTrackInfo(item, TrackMetadata.empty());
        			}
        		}
        		else
        		{
        			this.pendingItem = item;
        			
        			TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
        			{
        				@Override
						public void onTrackInfo(TrackMetadata metadata)
	            		{
            				Audio219960.this.showTrackInfo(item, metadata);
            			}
        			};
        			
        			// Asset tracks are read through an AssetFileDescriptor and other files by
        			// path; both tasks report through the same listener.
        			if(item.isAsset())
        			{
	        			AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
	        			this.trackInfoTask = assetTask;
	        			
	        			try
	        			{
	        				String fileName = item.uri;
	        				String directoryPath = this.playlist != null ? this.playlist.folder : null;
	        				// The asset path joins the playlist folder and the file name with a
	        				// slash when the folder is non-empty, so folder "audio" and file
	        				// "a.mp3" give "audio/a.mp3"; with no folder the file name is used as
	        				// is.
	        				String assetPath = directoryPath != null && !"".equals(directoryPath)?
	        						directoryPath + "/" + fileName : fileName;
	        				
	        				assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and empty
							// metadata is shown through a posted runnable, so the title-only info
							// dialog still appears.
							e.printStackTrace();
							
							this.trackInfoTask = null;
							this.pendingItem = null;
							
							if(handler != null)
							{
			        			handler.post(new Runnable()
								{
			        				public void run() { showTrackInfo(item, TrackMetadata.empty()); }
								});
							}
						}
        			}
	        		else
	        		{
	        			FileTrackInfoTask fileTask = new FileTrackInfoTask(trackInfoListener);
	        			this.trackInfoTask = fileTask;
	        			fileTask.execute(new String[] { item.uri });
	        		}
        		}
        	}
        	else
        	{
    			if(handler != null)
    			{
        			// With no item to fetch, the progress dialog is removed on the next message
        			// loop pass instead of during its own preparation.
        			handler.post(new Runnable() { public void run() { removeDialog(DIALOG_GETTING_TRACK_INFO); } });
    			}
        	}
        }
    }
    
    /**
     * The Activity caches each dialog after its first creation until removeDialog; the info view
     * inflated here is kept in trackInfoView so onPrepareDialog can fill it, and both listeners
     * given here clear showingTrackInfo so a recreated activity does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch(id)
        {
        case DIALOG_TRACK_INFO:
        {
        	this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	dialog = new android.support.v7.app.c.a(this)
	        	.a()
	        	.a(this.trackInfoView)
	        	.a(new DialogInterface.OnClickListener()
	    		{
		        	@Override
					public void onClick(DialogInterface dialog, int which)
		        	{
	        			Audio219960.this.showingTrackInfo = false;
		        	}
	    		})
	    		.a(new DialogInterface.OnCancelListener()
	    		{
		        	@Override
					public void onCancel(DialogInterface dialog)
		        	{
	        			Audio219960.this.showingTrackInfo = false;
		        	}
	    		})
        		.b();
        	
        	break;
        }
        case DIALOG_GETTING_TRACK_INFO:
        	ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
        	
	    	getTrackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
	    	getTrackInfoDialog.setIndeterminate(true);
	    	// Cancelling the progress dialog stops the fetch and removes the dialog so the next
	    	// showDialog creates it again; this only happens while a task is stored.
	    	getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
	        	@Override
				public void onCancel(DialogInterface dialog)
	        	{
	        		if(Audio219960.this.trackInfoTask != null)
	        		{
	        			Audio219960.this.trackInfoTask.cancel(true);
	        			Audio219960.this.trackInfoTask = null;
	        			Audio219960.this.pendingItem = null;
	        			Audio219960.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        		}
	        	}
    		});
			dialog = getTrackInfoDialog;
        	break;
        default:
        	return super.onCreateDialog(id);
        }

        return dialog;
    }
    
    /**
     * Runs off the main thread and reads the activity's playlist and services directly; it returns
     * true when any cache record changed, and onPostExecute then refreshes the list rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
    	Audio219960 activity;
    	
    	@Override
    	protected Boolean doInBackground(Void... params)
    	{
    		boolean updated = false;
    		
    		Playlist syncPlaylist = this.activity.playlist;
    		AudioService audioService = this.activity.audioService;
    		if(syncPlaylist != null && this.activity.cacheService != null)
    		{
    			// Both policy flags are read once per run, so a change in policy mid-run takes
    			// effect only on the next sync.
    			boolean cacheDownloadsEnabled = CachePolicy.isStorageAvailable();
    			boolean cacheQueueingEnabled = CachePolicy.isAutoDownloadEnabled();

    			if(audioService != null)
    			{
    				// When the service plays a different playlist, a placeholder from
    				// AudioItem.empty() is compared instead, so no row counts as the playing one.
    				boolean playlistPlaying = syncPlaylist.isSameAs(audioService.getPlaylist());
    				AudioItem playingItem = playlistPlaying?
    						audioService.getCurrentItem() : AudioItem.empty();
	    			
	    			for(int index = 0, count = syncPlaylist.size(); index < count; index++)
	    			{
	    				if(this.isCancelled()) break;
	    				
	    				AudioItem item = syncPlaylist.getItem(index);
	    				if(item == null) continue;
	
	    				String path = item.uri;
	    				boolean playingThisItem = item.matches(playingItem);
	    				
		    			if(this.activity.cacheService.hasItem(path))
			    		{
			    			CacheItem cacheItem = this.activity.cacheService.getItem(path);
			    			// A record marked cached is cleared when downloads are unavailable or
			    			// its file is missing; for example, storage available, cached true and
			    			// no file on disk clears it, and so does storage unavailable whatever
			    			// the file.
			    			if(cacheItem.cached && !(cacheDownloadsEnabled && this.activity.isCachedFilePresent(path)))
			    			{
		    					// Marked as cached, but the file is gone.
		    					this.activity.cacheService.setItemCached(path, false);
		    					updated = true;
			    			}

			    			CacheState cacheState = cacheItem.state;
			    			// Queued items restart their download only when auto-download is
			    			// enabled and the item is a downloadable non-live track.
			    			if(cacheQueueingEnabled && cacheState == CacheState.QUEUED)
			    			{
			    				if(item.isDownloadable() && !item.type.isLiveStream())
			    				{
			    					this.activity.cacheService.download(item.uri, false, false);
			    				}
			    			}
			    			else if(cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
			    			{
			    				// A record left in PLAYING or STREAMING for a track the service is
			    				// no longer on is reset to STOPPED.
			    				if(!playlistPlaying || !playingThisItem)
			    				{
			    					this.activity.cacheService.setItemState(path, CacheState.STOPPED);
			    					updated = true;
			    				}
			    			}
			    		}

		    			// This runs after the reset above, so the playing item ends with its live
		    			// state: STREAMING or PLAYING while playing, PAUSED while paused.
		    			if(playlistPlaying && playingThisItem)
		    			{
			    			if(audioService.isPlaying())
		    				{
		    					if(audioService.isStreaming())
		    					{
		    						this.activity.cacheService.setItemState(path, CacheState.STREAMING);
		    						updated = true;
		    					}
		    					else
		    					{
			    					this.activity.cacheService.setItemState(path, CacheState.PLAYING);
			    					updated = true;
		    					}
		    				}
			    			else if(audioService.isPaused())
		    				{
		    					this.activity.cacheService.setItemState(path, CacheState.PAUSED);
		    					updated = true;
		    				}
		    			}
		    		}
    			}
    			else
    			{
    				// Without a bound player service, only the cached-file check runs; playback
    				// states are left untouched.
    				for(int index = 0, count = syncPlaylist.size(); index < count; index++)
    				{
    					if(this.isCancelled()) break;
    					
    					AudioItem item = syncPlaylist.getItem(index);
    					if(item == null) continue;
    					
    					String path = item.uri; 
    					if(this.activity.cacheService.hasItem(path) && this.activity.cacheService.getItem(path).cached
    							&& !(cacheDownloadsEnabled && this.activity.isCachedFilePresent(path)))
    					{
							this.activity.cacheService.setItemCached(path, false);
							updated = true;
    					}
    				}
    			}
    		}
    		
    		return new Boolean(updated);
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean updated)
    	{
    		// A cancelled run never touches the adapter, which onStop may already have stopped
    		// using.
    		if(!this.isCancelled())
    		{
        		if(updated && this.activity.playlistView != null)
        		{
        			RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
    				if(adapter != null) adapter.notifyDataSetChanged();
        		}
    		}
    	}
    	
    	@Override
    	protected void onCancelled() {}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	@Override
		public void onReceive(Context context, Intent intent)
		{
		}
    }
	
    /**
     * Reacts to player broadcasts only while the service plays this activity's playlist, so
     * another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		
    		if(!isServicePlayingPlaylist()) return;
    		
    		if("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action))
    		{
        		String stateString = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");

            	intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
        		
	    		// The state name is parsed with valueOf, which throws for a missing or unknown
	    		// name.
	    		PlaybackState state = PlaybackState.valueOf(stateString);
	    		
	    		switch(state)
	    		{
	    		// Preparing shows the new title, switches to the pause button, stops the blink
	    		// with the time visible, and resets progress to zero.
	    		case Preparing:
	    			if(audioService != null) setTrackTitle(audioService.getNowPlayingText());

	    			updatePlayPauseButtons(true);
	    			
			    	if(blinkController != null && currentTimeView != null)
			    	{
				    	blinkController.stop();
		    	    	currentTimeView.setVisibility(View.VISIBLE);
					}
					
			    	if(seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
	    			break;
	    		case Playing:
	    			updateSeekBar();
	    			
	    			updatePlayPauseButtons(true);
		    		
			    	if(blinkController != null && currentTimeView != null)
			    	{
				    	blinkController.stop();
		    	    	currentTimeView.setVisibility(View.VISIBLE);
					}
			    	
	    			break;
	    		// Paused shows the play button and starts blinking the time.
	    		case Paused:
			    	updatePlayPauseButtons(false);
			    	if(blinkController != null) blinkController.start();
	    			break;
	    		case Stopped:
	    			// The seek bar is looked up again because onStop nulls the cached reference.
	    			if(seekBar == null)
	    				seekBar = (SeekBar)findViewById(R.id.seekbar);
	    			if(seekBar != null)
	    				seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
			    	updatePlayPauseButtons(false);
			    	
			    	if(blinkController != null && currentTimeView != null)
			    	{
				    	blinkController.stop();
		    	    	currentTimeView.setVisibility(View.VISIBLE);
					}
					
	    			// On stop the title is cleared unless it already shows the "no track" text,
	    			// which is kept.
	    			if(statusText != null &&
	    					!statusText.equals(getString(R.string.no_track)))
	    				setTrackTitle("");

		    		break;
	    		default:
	    			break;
	    		}
		    	
		    	// Rows are refreshed after every state change so the playing marker follows the
		    	// service.
		    	RecyclerView.Adapter adapter = playlistView.getAdapter();
		    	if(adapter != null) adapter.notifyDataSetChanged(); 
    		}
    		else if("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action))
    		{
    			if(seekBar != null)
    			{
	        		// Position arrives in milliseconds and goes both to the bar and, formatted, to
	        		// the time label; it is ignored while no seek bar is cached.
	        		int position = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	        		setCurrentTimeText(TimeFormatter.format(position));
    			}
    		}
        	else if("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        	{
        		String text = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
        		// Empty text becomes the "no track" string; non-empty text is blanked while the
        		// service is stopped, unless the title already shows "no track".
        		if(text == null || text.length() == 0)
        		{
        			text = getString(R.string.no_track);
        		}
        		else if(audioService != null)
        		{
        			if(audioService.getState() == PlaybackState.Stopped)
        			{
        				if(statusText != null &&
        						!statusText.equals(getString(R.string.no_track)))
        					text = "";
        			}
        		}
        		setTrackTitle(text);
            }
        	else if("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action))
            {
        		String errorMessage = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
        		// Error messages take the title line; a missing message leaves the title as it
        		// was.
        		if(errorMessage != null) setTrackTitle(errorMessage);
            }
    	}
    }
	
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
            
    		if(!"com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action))
    		{
    			"com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action);
    		}
    	}
    }
	
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
            
    		if("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    		{
    			// playing is computed against the old playlist before it is replaced: true when
    			// the service has no playlist or holds one that isSameAs the current one.
    			boolean playing = audioService != null &&
    					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
    			RepeatMode repeatMode = loadRepeatMode();
    			ShuffleMode shuffleMode = loadShuffleMode();
    			
   				// The manager holds the loaded playlist in a static slot; the stored shuffle and
   				// repeat modes override whatever was saved in the file.
   				Playlist loadedPlaylist = Audio219960_PlaylistManager.getCurrentPlaylist();
   				if(loadedPlaylist != null)
   				{
	   				playlist = loadedPlaylist;
	   				playlist.repeatMode = repeatMode;
	   				playlist.shuffleMode = shuffleMode;
	   				
	   				syncServicePlaylist(playlist);
	   				refreshPlaylistAdapter();
                	updateShuffleIndicator(loadShuffleMode());
            		updateRepeatIndicator(loadRepeatMode());
            		// Saves the playlist with the stored modes applied; the PLAYLIST_SAVED
            		// broadcast this triggers is ignored below.
            		savePlaylistToFile();
    		    	
    		    	if(playing)
            		{
                		audioService.setPlaylist(playlist);
            			audioService.startIndex = 0;
            		}
	        		
			    	updateSeekBar();
    		    	
			    	if(audioService != null && isServicePlayingPlaylist())
			    	{
			    		if(audioService.getState() == PlaybackState.Paused)
			    		{
						    if(blinkController != null) blinkController.start();
			    		}
	    			}
   				}
    		}
    		else if("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    		{
    			// A failed load falls back to a full expansion, which ends with PLAYLIST_EXPANDED.
    			expandPlaylist();
    		}
    		else if("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    		{
    			boolean playing = audioService != null &&
    					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
    			
    			RepeatMode repeatMode = loadRepeatMode();
    			ShuffleMode shuffleMode = loadShuffleMode();
    			
   				// Same handover as after a load, but without saving here, because expandPlaylist
   				// already asks the manager to save after expanding.
   				Playlist expandedPlaylist = Audio219960_PlaylistManager.getCurrentPlaylist();
   				if(expandedPlaylist != null)
   				{
	   				playlist = expandedPlaylist;
	   				playlist.repeatMode = repeatMode;
	   				playlist.shuffleMode = shuffleMode;

	   				syncServicePlaylist(playlist);
    				refreshPlaylistAdapter();
	    			updateShuffleIndicator(loadShuffleMode());
	    			updateRepeatIndicator(loadRepeatMode());
	    			
	    			if(playing)
	            	{
	                	audioService.setPlaylist(playlist);
	            		audioService.startIndex = 0;
	            	}
   				}
    			
    			// The refresh animation stops even when the manager had no playlist to deliver.
    			stopRefreshAnimation();
    		}
    		else if("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    		{
    			// Ignore.
    		}
    		else if("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.broadcast.ERROR".equals(action))
    		{
	    		String status = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
	    		
	    		// A missing status is ignored; an unknown status name makes valueOf throw.
	    		if(status == null) return;
	    		
	    		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	    		
	    		switch(playlistStatus)
	            {
	    		// Only an expansion error stops the refresh animation; other errors leave the UI
	    		// as it is.
	    		case ERROR_EXPANDING:
	    			stopRefreshAnimation();
	    			break;
	    		default:
	    			break;
	            }
    		}
    	}
    }
	
	/**
	 * statusText keeps the text even when the view is missing, so it survives recreation through
	 * the saved state; the view is looked up lazily because onStop and playTrackAt null it.
	 */
	private void setTrackTitle(String title)
    {
    	this.statusText = title;

    	if(trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	
    	if(trackTitleView != null)
    	{
    		trackTitleView.setText(title);
    	}
    }
    
    private void setCurrentTimeText(String formattedTimeString)
    {
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if(currentTimeView != null)
			currentTimeView.setText(formattedTimeString);
    }
    
    private void setTotalTimeText(String formattedTimeString)
    {
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if(totalTimeView != null)
			totalTimeView.setText(formattedTimeString);
    }
    
    /**
     * Shuffle and repeat modes share one preferences file; the stored name defaults to SEQUENTIAL,
     * and an unknown stored name makes valueOf throw. If no mode is obtained, the playlist's mode,
     * then the service's, then SEQUENTIAL are used in that order.
     */
    private ShuffleMode loadShuffleMode()
    {
    	ShuffleMode shuffleMode = null;
    	
    	SharedPreferences settings = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
    			Context.MODE_PRIVATE);
    	if(settings != null)
    	{
	    	String shuffleModeString = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
	    	shuffleMode = ShuffleMode.valueOf(shuffleModeString);
    	}
    	
    	if(shuffleMode == null)
    	{
    		if(this.playlist != null)
    		{
    			shuffleMode = this.playlist.shuffleMode;
    		}
    		else if(this.audioService != null)
    		{
    			shuffleMode = this.audioService.getShuffleMode();
    		}
    		else
    		{
    			shuffleMode = ShuffleMode.SEQUENTIAL;
    		}
    	}
    	
    	return shuffleMode;
    }
    
    /**
     * Same lookup as loadShuffleMode under the key REPEAT_MODE with OFF as the default; the
     * fallbacks are the playlist, then the service, then OFF.
     */
    private RepeatMode loadRepeatMode()
    {
    	RepeatMode repeatMode = null;
    	
    	SharedPreferences settings = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
    			Context.MODE_PRIVATE);
    	if(settings != null)
    	{
	    	String repeatModeString = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
	
	        repeatMode = RepeatMode.valueOf(repeatModeString);
    	}
    	
    	if(repeatMode == null)
    	{
    		if(this.playlist != null)
    		{
    			repeatMode = this.playlist.repeatMode;
    		}
    		else if(this.audioService != null)
    		{
    			repeatMode = this.audioService.getRepeatMode();
    		}
    		else
    		{
    			repeatMode = RepeatMode.OFF;
    		}
    	}
    	
    	return repeatMode;
    }

    /**
     * Moves the playlist cursor first, then, only when the adapter has a row at that index and the
     * service is bound, hands the playlist to the service and sends a play intent carrying
     * TRACK_INDEX; without a service, only the cursor moves.
     */
    private void playTrackAt(int trackIndex)
	{
    	if(this.playlist != null) this.playlist.setCurrentIndex(trackIndex);

    	PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
		
		AudioItem listItem = adapter != null? (AudioItem)adapter.getItem(trackIndex) : null;
		if(listItem != null && this.audioService != null)
		{
            this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);

	    	Intent intent = new Intent(this.audioService.getPlayAction(), null,
	    			this, this.audioService.getClass());
	        intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", trackIndex);
	        this.startService(intent);
	        
	        // The title view is dropped so the next setTrackTitle finds it again.
	        this.trackTitleView = null;
	        // If the bind has not completed, the play intent is reused for a second bind so
	        // onServiceConnected runs; otherwise the seek bar is refreshed right away.
	        if(!this.serviceBound)
	        {
	            this.serviceStartRequested = true;
	            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
	        }
	        else
	        {
	        	this.updateSeekBar();
	        }
		}
	}
    
    private void updatePlayPauseButtons(boolean shouldPause)
    {
    	// The pause button shows only when asked for and the service is playing this playlist; for
    	// example, true while the service plays another playlist still shows play.
    	shouldPause = shouldPause && this.isServicePlayingPlaylist();
    	
    	if(this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
        if(this.playButton != null)
        {
        	if(shouldPause) this.playButton.setVisibility(View.GONE); else this.playButton.setVisibility(View.VISIBLE);
        }
        
    	if(this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if(this.pauseButton != null)
        {
        	if(shouldPause) this.pauseButton.setVisibility(View.VISIBLE); else this.pauseButton.setVisibility(View.GONE);
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		// When sharing is enabled the share item always sits in the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if(this.shareButtonEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
        
		// The refresh item is kept only for expandable playlists; a deferred animation request is
		// replayed once the item exists.
		if(this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady) this.startRefreshAnimation();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Marks the checked shuffle entry from the stored mode: SEQUENTIAL checks "off", any other
		// mode checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if(item != null)
    	{
        	SubMenu subMenu = item.getSubMenu();
        	if(subMenu != null)
        	{
    	    	ShuffleMode shuffleMode = loadShuffleMode();
    	    	
    	    	item = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
    	    			R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    	    	if(item != null) item.setChecked(true);
        	}
    	}
		
		item = menu.findItem(R.id.repeat_mode);
    	if(item != null)
    	{
        	SubMenu subMenu = item.getSubMenu();
        	if(subMenu != null)
        	{
				RepeatMode repeatMode = loadRepeatMode();
            	
            	int itemIdToSelect;
	    		// The default label sits with OFF, so any unmatched mode checks "off"; for
	    		// example, ONE_TRACK checks the "single" entry.
	    		switch(repeatMode)
	    		{
	    		default:
	    		case OFF:
	    			itemIdToSelect = R.id.repeat_mode_off;
	    			break;
	    		case ONE_TRACK:
	    			itemIdToSelect = R.id.repeat_mode_single;
	    			break;
	    		case ALL_TRACKS:
	    			itemIdToSelect = R.id.repeat_mode_all;
	    			break;
	    		};
	    		
        		item = subMenu.findItem(itemIdToSelect);
    	    	if(item != null) item.setChecked(true);
        	}
    	}

        return super.onPrepareOptionsMenu(menu);    
    }
    
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		boolean optionSelected = false;
		
		if(id == R.id.share)
		{
    		String title = "";
    		
    		// With a prepared service the share text is the formatted "listening to" string plus
    		// the track URI when shareable, giving for example "<listening to X> <uri>"; with no
    		// service it is built from the playlist's current item, and if all else is empty the
    		// app name fills the text.
    		if(this.audioService != null && this.audioService.isPrepared())
    		{
        		title = this.audioService.getNowPlayingText();
	    		if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
	    		{
	    			title = this.getString(R.string.listening_to, title);
	    		}
	    		else
	    		{
	        		title = "";
	    		}
	    		
	    		AudioItem track = this.audioService.getCurrentItem();
	    		if(track != null && track.hasShareableUri())
	    		{
	    			if(title.length() > 0) title += " ";
	    			
	    			title += track.uri;
	    		}
    		}
    		else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
    		{
    			title = this.buildNowPlayingText(this.playlist.getCurrentItem());
    		}

        	if(title.length() == 0)
        	{
        		title = this.getString(R.string.listening_to,
    					ThemeUtils.getAppName(this, this.themeStyle));
        	}

        	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        	shareIntent.setType("text/plain");
        	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
        	this.startActivity(shareIntent);

    		optionSelected = true;
		}
		else if(id == R.id.stop)
		{
			if(this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}
			optionSelected = true;
		}
    	else if(id == R.id.refresh)
    	{
    		// Refresh saves the scroll position first so the rebuilt list can return to the same
    		// row.
    		this.savePlaylistPosition();
			this.expandPlaylist();
			Audio219960.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			optionSelected = true;
    	}
		else if(id == R.id.shuffle_mode_on)
    	{
    		// Both shuffle branches leave optionSelected false, so the superclass also receives
    		// these items.
    		this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
    	}
		else if(id == R.id.shuffle_mode_off)
    	{
    		this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
    	}
		else if(id == R.id.repeat_mode_off)
		{
			// Repeat choices take effect only when a playlist exists.
			if(this.playlist != null)
			{
				this.setRepeatMode(RepeatMode.OFF, null);
				optionSelected = true;
			}
		}
		else if(id == R.id.repeat_mode_single)
		{
			if(this.playlist != null)
			{
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				optionSelected = true;
			}
		}
		else if(id == R.id.repeat_mode_all)
		{
			if(this.playlist != null)
			{
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				optionSelected = true;
			}
		}
    	else if(id == R.id.goto_current_track)
    	{
    		// Scrolls to the current track, or shows a toast when no track is current (index -1).
    		if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
    		{
    			this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
    		}
    		else
    		{
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		}
    		optionSelected = true;
    	}
    	
    	return optionSelected || super.onOptionsItemSelected(item);
	}
    
    /**
     * Identity check used as the gate for all service-driven UI: the service must be bound and
     * hold a playlist that isSameAs this one.
     */
    private boolean isServicePlayingPlaylist()
    {
    	return this.audioService != null && this.playlist != null
    			&& this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Seeds the manager with an empty playlist that carries the name, owner and modes, then asks
     * it to expand the resource arrays into that playlist and save the result to the JSON file;
     * the result returns as PLAYLIST_EXPANDED. The application context keeps the intent free of
     * this activity.
     */
    private void expandPlaylist()
    {
    	Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.action.EXPAND",
    			null, this.getApplicationContext(), Audio219960_PlaylistManager.class);
    	
    	PlaylistBuilder builder = new PlaylistBuilder(this);
    	builder.name = "Audio219960/playlist_698220_495624_219960";
    	builder.source = PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = this.loadShuffleMode();
    	builder.repeatMode = this.loadRepeatMode();
    	builder.ownerClassName = this.getClass().getName();
    	Audio219960_PlaylistManager.setCurrentPlaylist(builder.build());
    	
    	intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219960_track_files);
    	intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219960_track_titles);
    	intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219960_track_descriptions);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219960_track_types);
    	intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219960_playlist.json");
    	intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
    }
    
    /**
     * Asks the manager to load the JSON file no older than maxAgeInMillis; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylistFromFile(long maxAgeInMillis)
    {
    	Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.action.LOAD",
    			null, this, Audio219960_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219960_playlist.json");
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void savePlaylistToFile()
    {
    	Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219960.PlaylistManager.action.SAVE",
    			null, this, Audio219960_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219960_playlist.json");
        // The manager saves whatever playlist is in its static slot, so the slot must be set
        // before the service starts.
        Audio219960_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, with the activity as context and as both listeners, or
     * swaps the playlist into the existing one, then scrolls to the row saved by
     * savePlaylistPosition.
     */
    void refreshPlaylistAdapter()
    {
        if(this.playlistView != null)
        {
			if(this.playlistView.getAdapter() == null)
			{
				this.playlistView.setAdapter(new PlaylistAdapter(
						this, this, this, this.playlist, R.layout.audio_list_row_audio219960));
			}
    		else
    		{
    			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
	    		if(adapter != null) adapter.setPlaylist(this.playlist);
    		}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
    		if(preferences != null)
    		{
    			int listIndex = preferences.getInt("listIndex", 0);

            	if(this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
    		}
			
			// Deferred autostart plays track 0 only when the service is stopped, or paused on a
			// different playlist, so a paused track on this playlist is not restarted; the flag is
			// cleared either way.
			if(this.pendingAutoStart && this.playlist != null && this.audioService != null)
			{
				boolean playlistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
			
        		if(this.audioService.isStopped() ||
        			(this.audioService.isPaused() && !playlistPlaying))
        		{
					this.playTrackAt(0);
				}
				
				this.pendingAutoStart = false;
			}
        }
    }
    
    /**
     * Stores the first fully visible row, with NO_POSITION (such as an empty list) stored as 0,
     * together with the player state and current index, in this activity's own preferences,
     * separate from the shared mode preferences; commit writes synchronously.
     */
    private void savePlaylistPosition()
    {
    	if(this.layoutManager != null)
    	{
            int scrollPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(scrollPosition == RecyclerView.NO_POSITION) scrollPosition = 0;
			
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
    		if(preferences != null)
    		{
    			SharedPreferences.Editor editor = preferences.edit();
    			if(editor != null)
    			{
    				editor.putInt("listIndex", scrollPosition);
    				
    				if(this.playlist != null)
    				{
    					editor.putString("playerState", this.playlist.playerState.name());
    					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
    				}
    				
    				// Commit the edits!
    				editor.commit();
    			}
    		}
    	}
    }
    
    // Hands the playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
    	if(this.audioService != null && newPlaylist != null)
    	{
    		Playlist servicePlaylist = this.audioService.getPlaylist();
    		if(servicePlaylist != null)
    		{
    			Playlist.checkConsistency();
    			
    			// A playlist the service holds that is not equal to this one is replaced only if
    			// it isSameAs the new one; otherwise the method returns and the service keeps its
    			// own.
    			if(!servicePlaylist.isEqualTo(this.playlist))
    			{
    				if(!servicePlaylist.isSameAs(newPlaylist)) return;
    				
    				// The service's index is kept if its item there is the one the service is
    				// playing; otherwise the playing item is searched in the new playlist, first
    				// as an item, then by URI. For example, service index -1 with the playing item
    				// at row 5 of the new list gives 5.
    				int index = servicePlaylist.getCurrentIndex();
    				if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
    				{
    					AudioItem currentItem = this.audioService.getCurrentItem();
    					if(currentItem != null)
    					{
    						index = newPlaylist.indexOf(currentItem);
    						if(index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
    					}
    					else
    					{
    						index = -1;
    					}
    				}
    				
    				// Only a valid index moves the cursor, so -1 leaves the new playlist's own
    				// current index in place.
    				if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
    			}
    			
    			// The new playlist takes the service's playback state so the rows show it
    			// correctly after the swap.
    			newPlaylist.playerState = this.audioService.getState();
    		}
    		
    		this.audioService.setPlaylist(newPlaylist);
    		this.audioService.startIndex = 0;
    	}
    }
    
    /**
     * Called from CacheSyncTask's background thread; a null or empty path, or no cache service,
     * counts as absent.
     */
    private boolean isCachedFilePresent(String path)
    {
    	return this.cacheService != null && path != null && path.length() > 0
    			&& new File(this.cacheService.getFilePath(path)).exists();
    }
    
    /**
     * Sets the mode on both the local and the service playlist and shuffles the local one; the
     * service playlist is shuffled only when there is no local one or hasSameOrder reports a
     * different order, and the choice is then persisted.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage)
	{
		if(this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
			
			if(shuffleMode == ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		
		Playlist audioServicePlaylist = this.audioService != null? this.audioService.getPlaylist() : null;
    	if(audioServicePlaylist != null)
    	{
	    	audioServicePlaylist.shuffleMode = shuffleMode;
			
			if(shuffleMode == ShuffleMode.SHUFFLE)
			{
				if(this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))
					audioServicePlaylist.shuffle();
			}
    	}
	    	
		this.updateShuffleIndicator(shuffleMode);
		
    	SharedPreferences settings = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
    			Context.MODE_PRIVATE);
    	if(settings != null)
    	{
	    	SharedPreferences.Editor editor = settings.edit();
	    	if(editor != null)
	    	{
	    		editor.putString("PLAYLIST_MODE", shuffleMode.name());
	    		editor.commit();
	    	}
    	}
    	
		if(toastMessage != null && toastMessage.length() > 0)
			this.showToast(toastMessage);
	}
    
    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, and persists
     * it under REPEAT_MODE so loadRepeatMode returns it later.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
    	if(this.audioService != null) this.audioService.setRepeatMode(repeatMode);
		if(this.playlist != null) this.playlist.repeatMode = repeatMode;
		
		this.updateRepeatIndicator(repeatMode);
		
    	SharedPreferences settings = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity",
    			Context.MODE_PRIVATE);
    	if(settings != null)
    	{
	    	SharedPreferences.Editor editor = settings.edit();
	    	if(editor != null)
	    	{
	    		editor.putString("REPEAT_MODE", repeatMode.name());
	    		editor.commit();
	    	}
    	}
    	
		if(toastMessage != null && toastMessage.length() > 0)
			this.showToast(toastMessage);
	}
    
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			// SHUFFLE only recolours the button; SEQUENTIAL and any other mode also restore the
			// plain shuffle icon.
			switch(shuffleMode)
			{
			case SHUFFLE:
				shuffleButton.setColorFilter(this.activeIconColor, Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.inactiveIconColor, Mode.SRC_IN);
				break;
			}
		}
    }
    
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
    		// ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and
    		// differ only in active versus inactive colour.
    		switch(repeatMode)
			{
    		case ONE_TRACK:
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(this.activeIconColor, Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(this.activeIconColor, Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(this.inactiveIconColor, Mode.SRC_IN);
				break;
			}
		}
    }
    
    /**
     * Without the refresh menu item the request is only remembered, and onCreateOptionsMenu starts
     * the animation once the item exists.
     */
    void startRefreshAnimation()
    {
    	if(this.refreshMenuItem != null)
    	{
    		android.support.v4.view.g.b(this.refreshMenuItem);
    		this.startProgressWhenReady = false;
    	}
    	else
    	{
    		this.startProgressWhenReady = true;
    	}
    }
    
    void stopRefreshAnimation()
    {
    	if(this.refreshMenuItem != null) android.support.v4.view.g.a(this.refreshMenuItem);
    	// Clearing the flag also cancels a deferred start that has not run yet.
    	this.startProgressWhenReady = false;
    }
    
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, which a row no longer bound could report, are ignored.
		if(position >= 0)
		{
			this.playTrackAt(position);
			
			Audio219960.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		// The group id of each entry encodes the action and the item id carries the row position,
		// which onContextItemSelected reads back; the ringtone entry appears only on devices with
		// a cellular radio.
		if(this.playlist != null && this.playlist.isValidIndex(position))
		{
	    	AudioItem item = this.playlist.getItem(position);
	    	if(item != null)
	    	{
	    		contextMenu.setHeaderTitle(item.title);
	    		contextMenu.add(6, position,
	    			Menu.NONE, R.string.audio_context_menu_track_info);
	    	}
	    	else
	    	{
	    		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}

			if(this.ringtoneMenuEnabled && this.hasCellularRadio())
			{
				contextMenu.add(1, position,
						Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(this.notificationMenuEnabled)
			{
				contextMenu.add(2, position,
						Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(this.alarmMenuEnabled)
			{
				contextMenu.add(3, position,
						Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(this.shareMenuEnabled)
			{
				contextMenu.add(4, position,
						Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onClick(View v)
    {
    	if(v != null)
    	{
			// Buttons are told apart by view id; the same method serves play, pause, stop,
			// previous, next and both mode indicators.
			int id = v.getId();
			
	    	if(id == R.id.play)
	    	{
	        	if(this.audioService != null)
	        	{
					this.audioService.setPlaylist(this.playlist);
	    			this.audioService.startIndex = 0;
	
	                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
	    					this.audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					int track = this.playlist != null? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", track);
					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
		    		this.startService(intent);
	
					Audio219960.getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
	        	}
	    	}
	    	else if(id == R.id.pause)
	    	{
	        	if(this.audioService != null)
	        	{
					this.startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
	        	}
	    	}
	    	else if(id == R.id.stop)
	    	{
	        	if(this.audioService != null)
	        	{
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
	        	}
	    	}
	    	else if(id == R.id.prev)
	    	{
	    		// Previous and next go through the service while it plays this playlist; otherwise
	    		// they only move the local cursor and refresh the rows.
	    		if(this.isServicePlayingPlaylist())
	    		{
		    		this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass()));
	    		}
	    		else if(this.playlist != null)
	    		{
	    			this.playlist.previous();
	    	    	RecyclerView.Adapter adapter = playlistView.getAdapter();
	    			if(adapter != null) adapter.notifyDataSetChanged();
	    		}
	    		else
	    		{
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	else if(id == R.id.next)
	    	{
	    		if(this.isServicePlayingPlaylist())
	    		{
		    		this.startService(new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass()));
	    		}
	    		else if(this.playlist != null)
	    		{
	    			this.playlist.next(AdvanceReason.MANUAL);
	    	    	RecyclerView.Adapter adapter = playlistView.getAdapter();
	    			if(adapter != null) adapter.notifyDataSetChanged();
	    		}
	    		else
	    		{
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	else if(id == R.id.indicator_shuffle)
	    	{
				ShuffleMode shuffleMode = this.loadShuffleMode();
	    		
				// The shuffle button toggles between the two modes and shows a toast naming the
				// new one.
				if(shuffleMode == ShuffleMode.SEQUENTIAL)
	    			this.setPlaylistMode(ShuffleMode.SHUFFLE,
	    				this.getString(R.string.audio_shuffle_is_on));
				else
	    			this.setPlaylistMode(ShuffleMode.SEQUENTIAL,
	    				this.getString(R.string.audio_shuffle_is_off));
	    	}
	    	else if(id == R.id.indicator_repeat)
	    	{
				RepeatMode repeatMode = this.loadRepeatMode();
	    		// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
	    		// each step.
	    		switch(repeatMode)
	    		{
	    		case OFF:
	    	    	this.setRepeatMode(RepeatMode.ONE_TRACK,
        				this.getString(R.string.repeating_current_song));
	    			break;
	    		case ONE_TRACK:
	    			this.setRepeatMode(RepeatMode.ALL_TRACKS,
	    				this.getString(R.string.repeating_all_songs));
	    			break;
	    		case ALL_TRACKS:
	    			this.setRepeatMode(RepeatMode.OFF, 
	    				this.getString(R.string.repeat_is_off));
	    			break;
	    		default:
	    			break;
	    		}
	    	}
    	}
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set when the menu was built; -1 means no row and
        // goes to the superclass.
        int position = item.getItemId();
        
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId())
        {
        case 1:
    		// Sound entries first check write-settings access; without it the user is sent to the
    		// system screen, and onActivityResult resumes with the storage-permission step.
    		if(this.ringtoneMenuEnabled)
    		{
		        if(this.canWriteSettings())
				{
					this.requestSetSoundPermission(REQUEST_SET_RINGTONE, position);
				}
				else
				{
					this.requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
				}
    		}
        	break;
        case 2:
        	if(this.notificationMenuEnabled)
        	{
        		if(this.canWriteSettings())
    			{
    				this.requestSetSoundPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
    			}
    			else
    			{
    				this.requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
    			}
        	}
        	break;
        case 3:
        	if(this.alarmMenuEnabled)
        	{
    	        if(this.canWriteSettings())
    			{
    				this.requestSetSoundPermission(REQUEST_SET_ALARM_SOUND, position);
    			}
    			else
    			{
    				this.requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
    			}
        	}
        	break;
        case 4:
        	if(this.shareMenuEnabled)
        	{
        		String text;
        		
        		Intent shareIntent = null;
        		
            	// Shares the selected row's text, falling back to the app name when the built text
            	// is empty.
            	if(this.playlist != null)
            	{
            		AudioItem track = this.playlist.getItem(position);
            		if(track != null)
            		{
	                	text = this.buildNowPlayingText(track);
	                	if(text.length() == 0)
	                	{
	                		text = this.getString(R.string.listening_to,
                					ThemeUtils.getAppName(this, this.themeStyle));
	                	}
	                	
	            		Intent msg = new Intent(android.content.Intent.ACTION_SEND);
	            		msg.setType("text/plain");
	            		msg.putExtra(android.content.Intent.EXTRA_TEXT, text);
	            		shareIntent = msg;
            		}
            		else
            		{
            			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            		}
            	}
            	else
            	{
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            	
            	if(shareIntent != null)
            		this.startActivity(shareIntent);
        	}
        	break;
        case 6:
        	if(this.playlist != null)
        	{
        		AudioItem track = this.playlist.getItem(position);
        		if(track != null)
        		{
        			track.type.isLiveStream();
        			
    				// Storing the item and showing the progress dialog is enough, because
    				// onPrepareDialog starts the fetch from pendingItem.
    				this.pendingItem = track;
    				this.showDialog(DIALOG_GETTING_TRACK_INFO);
        		}
        	}
        	break;
        // Groups 11 and 12 download a non-live downloadable track, with autoplay on and off
        // respectively, through the bound cache service, or through a DOWNLOAD intent when it is
        // not bound.
        case 11:
        	if(this.playlist != null)
        	{
        		AudioItem track = this.playlist.getItem(position);
        		if(track != null && track.isDownloadable() && !track.type.isLiveStream())
        		{
	        		if(this.cacheService != null)
	        		{
	        			this.cacheService.download(track.uri, false, true);
	        		}
	        		else
	        		{
	        	    	Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
	            				null, this.getApplicationContext(), AudioCacheService.class);
	    	    		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", track.uri);
	    	    		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
	    	    		this.startService(intent);
	        		}
	        		
					Audio219960.getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
        		}
        	}
        	break;
        case 12:
        	if(this.playlist != null)
        	{
        		AudioItem track = this.playlist.getItem(position);
        		if(track != null && track.isDownloadable() && !track.type.isLiveStream())
        		{
	        		if(this.cacheService != null)
	        		{
	        			this.cacheService.download(track.uri, false, false);
	        		}
	        		else
	        		{
	        	    	Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD",
	            				null, this.getApplicationContext(), AudioCacheService.class);
	    	    		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", track.uri);
	    	    		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
	    	    		this.startService(intent);
	        		}
        		}
        	}
        	break;
        case 13:
        	if(this.playlist != null && this.cacheService != null)
        	{
        		AudioItem track = this.playlist.getItem(position);
        		if(track != null)
        		{
        			this.cacheService.cancelDownload(track.uri);
        		}
        	}
        	break;
        // Groups 14 and 15 both play the selected row.
        case 14:
		    this.playTrackAt(position);
			Audio219960.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		    break;
        case 15:
		    this.playTrackAt(position);
			Audio219960.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		    break;
        case 16:
        	// Pause and stop act only when this row is the current track of this playlist in the
        	// service.
        	if(this.audioService != null && this.playlist != null &&
        		this.playlist.isSameAs(this.audioService.getPlaylist()) &&
        		this.playlist.isCurrentIndex(position))
        	{
        		this.audioService.startIndex = 0;
        		this.audioService.setAutoPlay(false);
			    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass()));
        	}
    	    break;
        case 17:
        	if(this.audioService != null && this.playlist != null &&
        		this.playlist.isSameAs(this.audioService.getPlaylist()) &&
        		this.playlist.isCurrentIndex(position))
        	{
        		this.audioService.startIndex = 0;
        		this.audioService.setAutoPlay(false);
			    this.startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
        	}
    	    break;
        case 18:
    	    // Restart seeks the service to 0 when this row is playing and records position 0 in
    	    // the cache either way, refreshing the rows if anything changed.
    	    if(this.audioService != null && this.playlist != null)
    	    {
    			boolean playlistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
    			boolean playingThisTrack = playlistPlaying && this.playlist.isCurrentIndex(position);
    			boolean updated = false;
    			if(playingThisTrack)
		    	{
		    		this.audioService.startIndex = 0;
        			this.audioService.setAutoPlay(false);
				 	this.audioService.seekTo(0);
				 	
            		if(this.cacheService != null) this.cacheService.setItemPosition(this.playlist.getItemUri(position), 0);
            		updated = true;
		    	}
	        	else if(this.cacheService != null)
	        	{
	        		this.cacheService.setItemPosition(this.playlist.getItemUri(position), 0);
	        		updated = true;
	        	}

	        	if(updated)
    	        {
    		    	RecyclerView.Adapter adapter = playlistView.getAdapter();
    				if(adapter != null) adapter.notifyDataSetChanged();
    	        }
    	    }
    		break;
        case 19:
        	if(this.playlist != null)
        	{
        		AudioItem track = this.playlist.getItem(position);
        		if(track != null)
        		{
            		// Deletion goes through the bound cache service, or a DELETE intent when it is
            		// not bound.
            		if(this.cacheService != null)
            		{
            			this.cacheService.deleteItem(track.uri);
            		}
            		else
            		{
                    	Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE",
        						null, this.getApplicationContext(), AudioCacheService.class);
                		intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", track.uri);
                		this.startService(intent);
            		}
        		}
        	}
        	break;
        default:
        	return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    private boolean canWriteSettings()
  	{
  		boolean permission = true;
  		
		// From API 23 writing system settings needs a separate user grant; below that it is always
		// allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			permission = android.provider.Settings.System.canWrite(this);
		}
  		
  		return permission;
  	}
  	
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
  	{
    	// The row position is stored in pendingRingtoneType so onActivityResult can resume the
    	// same request.
    	this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
		
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener confirmationDialogListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
		        {
		        case DialogInterface.BUTTON_POSITIVE:
	        		// Opens the system write-settings screen for this package; the answer arrives
	        		// in onActivityResult with REQUEST_WRITE_SETTINGS.
	        		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
	        		intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
	        		
	        		Audio219960.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
		        	break;
		        case DialogInterface.BUTTON_NEGATIVE:
		        default:
		        	Audio219960.this.pendingRequestCode = -1;
	                Audio219960.this.pendingRingtoneType = -1;
		        	break;
		        }
			}
		};
		DialogInterface.OnCancelListener confirmationDialogCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio219960.this.pendingRequestCode = -1;
                Audio219960.this.pendingRingtoneType = -1;
			}
		};
		
		this.showConfirmDialog(message, confirmationDialogListener, confirmationDialogCancelListener);
  	}
    
  	private void requestSetSoundPermission(final int requestCode, final int trackIndex)
  	{
		this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
		
		// Without storage permission it asks, showing a rationale dialog first when the platform
		// suggests one; with permission it sets the sound at once and clears the pending request.
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
        		String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener confirmationDialogListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
				        {
				        case DialogInterface.BUTTON_POSITIVE:
				        	ActivityCompat.requestPermissions(Audio219960.this, 
			               			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			               			Audio219960.this.pendingRequestCode);
				        	
				        	break;
				        case DialogInterface.BUTTON_NEGATIVE:
				        default:
				        	Audio219960.this.pendingRequestCode = -1;
			                Audio219960.this.pendingRingtoneType = -1;
				        	break;
				        }
					}
				};
				DialogInterface.OnCancelListener confirmationDialogCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio219960.this.pendingRequestCode = -1;
		                Audio219960.this.pendingRingtoneType = -1;
					}
				};
				
				this.showConfirmDialog(message, confirmationDialogListener, confirmationDialogCancelListener);
            }
			else
			{
	    		ActivityCompat.requestPermissions(this, 
               			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
			case REQUEST_SET_RINGTONE: this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
			case REQUEST_SET_NOTIFICATION_SOUND: this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case REQUEST_SET_ALARM_SOUND: this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
			default: break;
			}
			
			this.pendingRequestCode = -1;
		    this.pendingRingtoneType = -1;
		}
  	}
  	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
    	if(requestCode == REQUEST_WRITE_SETTINGS)
    	{
    		// After returning from the settings screen, the sound request is retried only if
    		// access is now granted and a request is still pending; otherwise the pending request
    		// is dropped.
    		if(this.canWriteSettings())
			{
				if(this.pendingRequestCode != -1 && this.pendingRingtoneType != -1)
					this.requestSetSoundPermission(this.pendingRequestCode, this.pendingRingtoneType);
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingRingtoneType = -1;
			}
    	}
    	
    	super.onActivityResult(requestCode, resultCode, resultData);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case REQUEST_SET_RINGTONE:
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before reading the first result.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	this.setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	this.setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
        	
            break;
        case REQUEST_SET_ALARM_SOUND:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	this.setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
        	
            break;
        default:
        	
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // Every result, granted or not, ends the pending request.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onConfirmClickListener,
    		android.content.DialogInterface.OnCancelListener onCancelListener)
    {
        Dialog dialog = new android.support.v7.app.c.a(this)
    	.b(message)
    	.a(onConfirmClickListener)
    	.b(onConfirmClickListener)
    	.a(onCancelListener)
    	.b();
    	
    	dialog.show();
    }
    
	private boolean hasCellularRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		
		// A device without a TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means
		// no radio.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
    private String getRingtoneTypeName(int type)
    {
    	String ringtoneTypeName;
    	
		switch(type)
		{
		case RingtoneManager.TYPE_RINGTONE: ringtoneTypeName = this.getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: ringtoneTypeName = this.getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: ringtoneTypeName = this.getString(R.string.alarm_sound); break;
		// Any type other than ringtone, notification or alarm throws, so callers must pass one of
		// the three.
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return ringtoneTypeName;
    }
    
    private void setAsSound(int trackIndex, int type)
    {
    	// Requires mounted external storage, a playlist, a valid row and a non-live track, plus a
    	// cellular radio for ringtones; each failure shows its own toast, and success hands the
    	// item, folder and type to SetRingtoneService.
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	    {
	    	if(this.playlist != null)
	    	{
	    		AudioItem track = this.playlist.isValidIndex(trackIndex)? this.playlist.getItem(trackIndex) : null;
	    		if(track != null)
	    		{
	    			if(track.type.isLiveStream())
	    			{
			        	Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)),
			        			Toast.LENGTH_LONG).show();
	    			}
	    			else if(!this.hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
	    			{
			        	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
			        			Toast.LENGTH_LONG).show();
	    			}
	    			else
	    			{
	    				Intent intent = new Intent(this, SetRingtoneService.class);
			    		intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
			    		intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type);
			    		this.startService(intent);
	    			}
	    		}
	    		else
	    		{
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	else
	    	{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    }
	    else
	    {
	    	Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)),
	    			Toast.LENGTH_LONG).show();
	    }
    }
    
    /**
     * Task callbacks may arrive off the main thread, so only the fetch state is cleared here and
     * all view work is posted to the handler.
     */
    private void showTrackInfo(AudioItem item, final TrackMetadata trackMetadata)
    {
    	this.trackInfoTask = null;
		this.pendingItem = null;
    	
		Handler handler = this.handler;
		if(handler != null)
		{
			final AudioItem i = item;
			
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
	    		
		    		// Metadata that is null or the same object as TrackMetadata.empty() gives a
		    		// title-only dialog with an empty shoutcast section.
		    		if(trackMetadata == null || trackMetadata == TrackMetadata.empty())
		    		{
		    			trackInfoTitle = i.title;
		    			trackInfoShoutcast = "";
		    		}
		    		else
		    		{
		    			String newline = System.getProperty("line.separator");

	    				// A song title from the stream is appended after two line separators,
	    				// giving "<item title>\n\n<song title>".
	    				if(trackMetadata.getSongTitle().length() > 0)
	    					trackInfoTitle = i.title + newline + newline + trackMetadata.getSongTitle();
	    				else
	    					trackInfoTitle = i.title;

		    			// The shoutcast section lists status, current and unique listeners, peak,
		    			// maximum and bitrate, one per line; a non-zero status shows as online.
		    			trackInfoShoutcast = (trackMetadata.status != 0?
		    					getString(R.string.metadata_status_online)
		    					: getString(R.string.metadata_status_offline)) + newline
		    					+ getString(R.string.metadata_current_listeners,
		    							trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline
		    					+ getString(R.string.metadata_peak_listeners,
		    							trackMetadata.peakListeners) + newline
		    					+ getString(R.string.metadata_max_listeners,
			    						trackMetadata.maxListeners) + newline
		    					+ getString(R.string.metadata_bitrate,
		    							trackMetadata.bitrate);
		    		}
	
		    		// Artist, album and year are always blanked, so their sections stay hidden.
		    		trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
		    		
		    		trackInfoDescription = i.description;
		    		trackInfoScrollY = 0;
		    		
		    		showingTrackInfo = true;
		    		showDialog(DIALOG_TRACK_INFO);

		    		// An empty result for a live stream records its URI, so the next request for
		    		// the same stream skips the network.
		    		if((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && i.type.isLiveStream())
		    		{
		    			lastBadHtml = i.uri;
		    		}
		    	}
			});
		}
    }

	private boolean isNewLastBadHtml(String path)
	{
		// A null path returns false, so a live item with no URI never starts a fetch.
		return path != null && !path.equals(this.lastBadHtml);
	}
    
    private void showToast(String message)
    {
    	if(message != null && message.length() > 0)
    	{
	    	// The toast is created once and reused; its text is replaced on each call.
	    	if(this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	if(this.toast != null)
	    	{
	    		this.toast.setText(message);
	    		this.toast.show();
	    	}
    	}
    }
    
    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URI when
     * shareable, and wraps the result in the "listening to" string; for example, title "Intro",
     * artist "Choir" and year "2001" give "Intro (Choir, 2001)". An empty title falls back to the
     * URI or "", and a null track to "".
     */
    private String buildNowPlayingText(AudioItem track)
    {
    	String nowPlayingText;
    	
        if(track != null)
		{
			String title = track.title;
			if(title != null && title.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				if(gotArtist || gotAlbum || gotYear)
				{
					String titleString = title + " (";
					
					if(gotArtist)
					{
						titleString += artist;
						if(gotAlbum) titleString += ", " + album;
						if(gotYear) titleString += ", " + year;
					}
					else if(gotAlbum)
					{
						titleString += album;
						if(gotYear) titleString += ", " + year;
					}
					else if(gotYear)
					{
						titleString += year;
					}
					
					title = titleString + ")"; 
				}
				
				if(track.hasShareableUri())
				{
					if(title.length() > 0) title += " ";
					
					title += track.uri;
				}
			}
			else
			{
				title = track.uri != null && track.uri.length() > 0? track.uri : "";
			}
			
			nowPlayingText = title;
		}
        else
        {
        	nowPlayingText = "";
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    private void updateSeekBar()
    {
    	// The bar is looked up on every call because onStop clears the cached reference.
    	this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if(this.seekBar != null)
    	{
		    // The bar is enabled only while the service plays this playlist; positions of -1 reset
		    // it to zero.
		    if(this.audioService != null && this.isServicePlayingPlaylist())
		    {
		    	this.seekBar.setEnabled(true);
		    	
		    	if(this.audioService.isPrepared())
	        	{
		    		this.seekBar.setMax(this.audioService.getDuration());
		    		
		    		if(this.trackTitleView == null) setTrackTitle(this.audioService.getNowPlayingText());
		    		
		    		int position = this.audioService.getPosition();
		    		if(position != -1)
		    		{
		    			this.seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.format(position));
		    		}
		    		else
		    		{
		    			this.seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		    		}

		        	int duration = this.audioService.getDuration();
		    		if(duration != -1)
		    		{
		    			setTotalTimeText(TimeFormatter.format(duration));
		    		}
		    		else
		    		{
		    			setTotalTimeText("0:00");
		    		}

		    		// While playing, progressUpdater first runs one second later and then
		    		// reschedules itself.
		    		if(this.audioService.isPlaying())
		    			this.seekBar.postDelayed(this.progressUpdater, 1000);
	        	}
	        	else
	        	{
	        		this.seekBar.setProgress(0);
	        	}
		    	
		        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	            {
		        	@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek the service, and only while it plays this playlist;
						// progress set in code does not feed back into a seek.
						if(fromUser && audioService != null)
						{
							if(isServicePlayingPlaylist())
								audioService.seekTo(progress);
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
							
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
		        
		        this.updatePlayPauseButtons(this.audioService.isPlaying());
		    }
		    else
		    {
		    	this.seekBar.setEnabled(false);
		    }
    	}
    }
    
	/**
	 * Updates the bar every 1000 ms while the service is playing; it stops rescheduling once
	 * playback stops or onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{				
		public void run()
		{
			if(audioService != null && seekBar != null)
		    {
		    	int position = audioService.getPosition();
		    	
	    		if(position != -1)
				{
	    			seekBar.setProgress(position);
			    	setCurrentTimeText(TimeFormatter.format(position));
				}
		    	else
		    	{
		    		seekBar.setProgress(position);
			    	setCurrentTimeText("0:00");
		    	}
				
	    		if(audioService.isPlaying())
					seekBar.postDelayed(Audio219960.this.progressUpdater, 1000);
		    }
		}
	};
    
    private void applyToolbarTheme(int activeColor)
    {
    	// -1 takes the text colour of the toolbar theme when that theme attribute exists,
    	// otherwise the current active colour stays; the inactive colour is then derived from the
    	// active one through the same theme.
    	if(activeColor == -1)
    	{
    		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    		if(toolbarThemeId != 0)
    			this.activeIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
    	}
    	else
    	{
    		this.activeIconColor = activeColor;
    	}
    	
    	this.inactiveIconColor = this.activeIconColor;
    	
    	int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0)
    		this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId),
    				this.activeIconColor);

    	ImageView play = (ImageView)findViewById(R.id.play);
    	if(play != null) play.setColorFilter(this.activeIconColor, Mode.SRC_IN);
    	ImageView pause = (ImageView)findViewById(R.id.pause);
    	if(pause != null) pause.setColorFilter(this.activeIconColor, Mode.SRC_IN);

    	TextView titleView = (TextView)findViewById(R.id.track_title);
    	if(titleView != null) titleView.setTextColor(this.activeIconColor);
    	
    	TextView currentTime = (TextView)findViewById(R.id.time_current);
    	if(currentTime != null) currentTime.setTextColor(this.activeIconColor);
    	
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null) prev.setColorFilter(this.activeIconColor, Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null) next.setColorFilter(this.activeIconColor, Mode.SRC_IN);
		
		// Mode indicators start in the inactive colour; updateShuffleIndicator and
		// updateRepeatIndicator recolour them for active modes.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffle != null) shuffle.setColorFilter(this.inactiveIconColor, Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null) repeat.setColorFilter(this.inactiveIconColor, Mode.SRC_IN);
		
    	TextView totalTime = (TextView)findViewById(R.id.time_total);
    	if(totalTime != null) totalTime.setTextColor(this.activeIconColor);
    }
    

/**
 * Removes the progress dialog (id 3 is DIALOG_GETTING_TRACK_INFO) and shows a long toast (1 is
 * Toast.LENGTH_LONG) saying track info could not be fetched.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Audio219960 param1)
    {
        activity = param1;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio219960 activity;
}

final class TrackInfoRunnable
    implements Runnable
{

    TrackInfoRunnable(Audio219960 param1, AudioItem param2)
    {
        activity = param1;
        item = param2;
    }

    /**
     * Fills the track-info fields from the item alone, leaving artist, album, year and shoutcast
     * empty, refreshes the list, and opens dialog 2, DIALOG_TRACK_INFO.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio219960 activity;
    private final AudioItem item;
}

/**
 * Forwards a metadata fetch result to showTrackInfo; on error, only error types -3 and -1 store
 * the reported string in lastBadHtml, and every error then shows empty metadata.
 */
final class TrackMetadataCallback implements MetadataFetchTask.AudioListener {

    TrackMetadataCallback(Audio219960 param1, AudioItem param2){
        activity = param1;
        item = param2;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata){
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String userAgent, int errorType){
        switch (errorType){
            case -3:
                // fall through
            case -1: 
                activity.lastBadHtml = userAgent;
                break;

            default: 
                break;
        }
        activity.showTrackInfo(item, TrackMetadata.empty());
    }

    private final Audio219960 activity;
    private final AudioItem item;
}
}
