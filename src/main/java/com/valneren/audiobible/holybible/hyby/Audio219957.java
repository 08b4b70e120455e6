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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so every user action on this screen lands in a method
 * of this class.
 */
public class Audio219957 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared helper used by isParentReachable to ask whether the parent screen can be reached
	 * under the "material" theme name.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Stays -1 until onCreate resolves it through ThemeUtils; it is later passed to getAppName
	 * when a share text has to fall back to the app name.
	 */
	int themeStyle = -1;
	/**
	 * Key for the scroll index in the activity's own preferences; saveListPosition writes it and
	 * refreshList scrolls back to it.
	 */
	private static final String SAVED_LIST_INDEX = "listIndex";
	/**
	 * Scroll offset of the description inside the track-info dialog; onSaveInstanceState captures
	 * it from the live view and onPrepareDialog reapplies it with a posted scroll.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment showTrackInfo opens the dialog until its button or a cancel clears it;
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched: set before PROGRESS_DIALOG is shown, cleared when a result
	 * arrives or the dialog is cancelled, and parcelled into saved state so the fetch can be
	 * started again after recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Uri of the last live stream whose lookup returned no metadata; isHtmlChanged compares
	 * against it so a second request for the same stream skips the network fetch.
	 */
	volatile String lastHtml;
	TrackInfoTask trackInfoTask;
	/**
	 * The trackInfo strings are the text of the track-info dialog: showTrackInfo fills them,
	 * onPrepareDialog reads them and onSaveInstanceState stores them so the dialog can be redrawn
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and carried
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable on the track resources; when true the playlist comes from
	 * the manager's load, expand and save cycle instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList or service connection starts playing track 0; onCreate resets
	 * it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Records a showRefreshAction call made before the menu item existed, so onCreateOptionsMenu
	 * can apply it once the menu is built.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * One storage-permission request code per sound type; the same value sits in
	 * pendingRequestCode and picks the RingtoneManager type once storage access is granted.
	 * REQUEST_WRITE_SETTINGS_PERMISSION only tags the result of the system settings screen.
	 */
	private static final int REQUEST_SAVE_FILES_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_SAVE_FILES_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_SAVE_FILES_PERMISSION_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Both hold -1 when nothing is pending; pendingRingtoneType is filled from a trackIndex
	 * argument, so it carries a row position that onRequestPermissionsResult passes to setAsSound.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Feature switches for the context menu and its handlers; a disabled entry is neither offered
	 * nor acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Last text given to setTrackTitle; saved and restored with the instance state, and compared
	 * against the no_track string by AudioServiceReceiver before clearing the title.
	 */
	private String statusText;
	/**
	 * Null until built in onCreate or delivered by the playlist manager; onServiceConnected may
	 * replace it with the service's own instance so both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * Reads the mode stored under REPEAT_MODE, defaulting to OFF when nothing was stored. The
	 * local playlist, the service and finally OFF are consulted only when getSharedPreferences
	 * returns null. valueOf throws IllegalArgumentException for a stored string that is not a
	 * RepeatMode name; setRepeatMode writes only name() values.
	 */
	private Playlist.RepeatMode getRepeatMode(){
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null){
			String s = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		if (repeatMode == null){
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				repeatMode = this.audioService.getRepeatMode();
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Same scheme as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL;
	 * setShuffleMode is the writer.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null){
			String s = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}
		if (shuffleMode == null){
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Stores the first fully visible row, using 0 when the layout reports -1 because no row is
	 * fully visible, plus the playlist's player state and current index. commit writes
	 * synchronously, so the values are on disk before onPause returns; only SAVED_LIST_INDEX is
	 * read back, by refreshList.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt(SAVED_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Attaches a PlaylistAdapter on the first call and afterwards only swaps its playlist, so the
	 * adapter and its listeners are created once. It then scrolls to the index saved by
	 * saveListPosition. With pendingRefresh set and a service known, it starts track 0 if the
	 * service is stopped or paused on a different playlist; a service paused on this same playlist
	 * keeps its place. The flag is cleared only on that branch.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219957));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				int listIndex = sharedPreferences.getInt(SAVED_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}
	/**
	 * False whenever the service or playlist is missing; most UI updates are gated on this, so
	 * broadcasts about playback of another playlist leave this screen alone.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * The view fields are looked up lazily by the methods that use them and cached; onStop nulls
	 * trackTitleView and seekBar so the next lookups start fresh.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	private AudioCacheService audioCacheService;
	/**
	 * Taken from bindService's return value in onStart and set again on connection; onStop unbinds
	 * only when it is true.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
	 * runs; onStart checks both so a bind in flight is not repeated, and onStop unbinds if either
	 * one is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int TRACKINFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	private CacheLoader trackLoader;
	private Toast toast = null;
	/**
	 * Read from PodcastPreferences at each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingConfig;
	private CacheRefreshTask cacheTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here (track-info results,
	 * dialog removal) run on the UI thread even when posted from a background task.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; stays -1 if no display is returned.
	 */
	private int lastRotation = -1;
	/**
	 * Each run flips the current-time label between visible and invisible, which makes it blink
	 * while playback is paused. blinkVisible holds the state the next run applies, so successive
	 * runs alternate. Every caller that stops the blinker also forces the label visible, because
	 * stopping mid-cycle could leave it hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Builds the share line for an item. With no title it uses the uri alone; otherwise it adds
	 * artist, album and year in parentheses, skipping empty ones: title T, artist A, no album,
	 * year Y gives "T (A, Y)", while only an album B gives "T (B)". A shareable uri is appended
	 * after a space. The result is always passed through the listening_to format, also when the
	 * item is null and the text is empty.
	 */
	private String describeTrack(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					s = item.uri;
				}
			}
			else {
				String author = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				if (author != null && author.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				String s3 = title;
				if (hasArtist || hasAlbum || hasYear) {
					s3 += " (";
					if (hasArtist) {
						s3 += author;
						if (hasAlbum) {
							s3 += ", " + album;
						}
						if (hasYear) {
							s3 += ", " + year;
						}
					}
					else if (hasAlbum) {
						s3 += album;
						if (hasYear) {
							s3 += ", " + year;
						}
					}
					else if (hasYear) {
						s3 += year;
					}
					s3 += ")";
				}
				s = s3;
				if (item.hasShareableUri()){
					if (s.length() > 0){
						s += " ";
					}
					s += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}
	/**
	 * Below API 23 there is no runtime grant for system settings, so writing is assumed allowed;
	 * from API 23 Settings.System.canWrite answers.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	/**
	 * Returns true when no TelephonyManager is available or the device reports a phone type other
	 * than PHONE_TYPE_NONE, that is, when it has telephony; the ringtone menu entry and the
	 * ringtone branch of setAsSound depend on it.
	 */
	private boolean isNotPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * First permission step: records the action and track, then asks the user to confirm before
	 * opening the system screen that grants this package write-settings access. The result returns
	 * to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, which replays
	 * saveWithPermission from the pending values. Declining or cancelling clears both pending
	 * values, so a late result does nothing.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.valneren.audiobible.holybible.hyby"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					// The negative button falls through to default, so any answer other than the
					// positive one clears the pending request.
					case DialogInterface.BUTTON_NEGATIVE:

					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}
	/**
	 * Second permission step, for storage writes. Without the grant it either shows the rationale
	 * dialog first, when the system says one should be shown, or requests at once; the answer
	 * arrives in onRequestPermissionsResult. With the grant, requestCode 1, 2 or 3 maps to
	 * ringtone, notification or alarm and setAsSound runs immediately, after which the pending
	 * values are cleared.
	 */
	private void saveWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter; it still holds
								// requestCode unless another request replaced it while the dialog
								// was open.
								ActivityCompat.requestPermissions(Audio219957.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:

							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case REQUEST_SAVE_FILES_PERMISSION_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SAVE_FILES_PERMISSION_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SAVE_FILES_PERMISSION_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
		builder.b(message)
			.a(yesNoListener)
			.b(yesNoListener)
			.a(cancelListener)
			.b()
			.show();
	}
	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and for the ringtone type a device with telephony. Each failure ends with a
	 * toast and nothing else; only when all pass is the work handed to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		// Any storage state other than mounted, a read-only mount included, stops here with a
		// toast naming the sound type.
		if (!"mounted".equals(storageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()){
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isNotPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item, the playlist folder and the RingtoneManager type are the
						// service's whole input; its outcome is broadcast as RINGTONE_SET or ERROR
						// to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	protected boolean isDetailActivity() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to an adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * Selects index in the local playlist, then fetches the item through the adapter and, only
	 * with a connected service, hands it the playlist and sends a play intent carrying the index.
	 * With no item or no service nothing is sent, although the local index has already moved.
	 */
	private void playTrack(int index) {
		if (playlist != null){
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null){
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", index);
				startService(intent);
				// Nulling the title view makes the next updateSeekBar reload the now-playing text
				// from the service.
				trackTitleView = null;
				// A service object without a live binding is rebound with the same intent;
				// otherwise the seek bar is refreshed right away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isNotPhone()){
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	/**
	 * Every known group marks the item processed even when its switch is off or nothing could be
	 * done, so the superclass sees only unknown groups and the -1 position.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		int position = item.getItemId();
		if (position != -1) {
			// the group id selects the action, the item id is the track position
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm share one chain: system write-settings access
				// first, through requestWriteSettingsPermission when it is missing, then storage
				// permission inside saveWithPermission.
				case 1:
					if (ringtoneEnabled){
						if (canWriteSettings()){
							saveWithPermission(REQUEST_SAVE_FILES_PERMISSION_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SAVE_FILES_PERMISSION_RINGTONE, position);
						}
					}
					processed = true;
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_SAVE_FILES_PERMISSION_NOTIFICATION, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SAVE_FILES_PERMISSION_NOTIFICATION, position);
						}
					}
					processed = true;
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_SAVE_FILES_PERMISSION_ALARM, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SAVE_FILES_PERMISSION_ALARM, position);
						}
					}
					processed = true;
					break;
				// Sends the track description as plain text through ACTION_SEND; a missing
				// playlist or item produces a toast and no intent.
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String title = describeTrack(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeStyle));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					processed = true;
					break;
				// The item must be stored before showDialog, because onPrepareDialog for
				// PROGRESS_DIALOG reads gettingTrackInfo to choose and start the fetch task.
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					processed = true;
					break;
				// Downloads a track that is downloadable and not a live stream. A bound cache
				// service is called directly; otherwise a DOWNLOAD intent starts AudioCacheService
				// with the uri and an AUTOPLAY flag of true. Group 12 does the same with false.
				case 11:
					processed = true;
					if (playlist != null){
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null){
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					processed = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null){
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the request is dropped.
				case 13:
					processed = true;
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both start playback of the row.
				case 14:
					processed = true;
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					processed = true;
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause is sent only when the row is the current track of the playlist the service
				// holds; any other row is ignored. Group 17 applies the same test before stopping.
				case 16:
					processed = true;
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					processed = true;
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Rewinds the row to its start. For the track the service is on, it seeks to 0;
				// for any row the cache's stored position for its uri is set to 0. Rows are
				// redrawn when something changed, so a non-current row with no cache service is
				// left untouched.
				case 18:
					processed = true;
					if (audioService != null && playlist != null) {
						boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean needsNotify = false;
						if (currentlyPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							needsNotify = true;
							if (audioCacheService != null){
								audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
							}
						} else {
							if (audioCacheService != null){
								audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
								needsNotify = true;
							}
						}
						if (needsNotify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Removes the cached copy, directly through the bound cache service or through a
				// DELETE intent when it is not bound.
				case 19:
					processed = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null){
								audioCacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					break;
			}
		}
		return processed || super.onContextItemSelected(item);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio219957_activity_title);
	}
	/**
	 * Returns "audio_event", the lowercased activity type plus a suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException, so callers pass only those constants.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		String label = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio219957_activity_title);
		// Inflates the transport controls into the stub; View.NO_ID keeps the inflated root's own
		// id instead of renaming it, which later lookups of R.id.music_controls rely on.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null){
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View musicControlsView = viewStub.inflate();
			if (musicControlsView == null){
				viewStub.setVisibility(View.GONE);
			}
		}
		// Each control present in the layout is wired to onClick; a control missing from the
		// layout is skipped without error.
		if (playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null){
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null){
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null){
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null){
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null){
			repeatButton.setOnClickListener(this);
		}
		// The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager kept in
		// layoutManager for saving and restoring the scroll position.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeStyle == -1){
			themeStyle = ThemeUtils.resolve(this);
		}
		boolean restoringTrackInfo;
		// After recreation, reloads the dialog and refresh-menu state written by
		// onSaveInstanceState; restoringTrackInfo is true when a fetch was running or the dialog
		// was open.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
			gettingTrackInfo = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null){
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}
		pendingRefresh = false;
		// With no load already running, an expandable playlist is requested from the manager,
		// passing ONE_DAY as maximum age, or zero while a track-info dialog is open or being
		// restored. A fixed playlist is built from the resource arrays with the stored modes and
		// shown at once.
		if (!Audio219957_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219957_track_types, R.array.Audio219957_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio219957/playlist_698220_495624_219957";
				builder = builder.addTracks(this, R.array.Audio219957_track_files, R.array.Audio219957_track_titles, R.array.Audio219957_track_descriptions, R.array.Audio219957_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio219957_track_types, R.array.Audio219957_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio219957_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null){
			lastRotation = display.getRotation();
		}
		// Passing -1 makes applyToolbarTheme take the text colour from the toolbar theme until a
		// swatch arrives.
		applyToolbarTheme(-1);
	}
	/**
	 * Enables the bar only while the service is playing this playlist. When the player is prepared
	 * it sets max to the duration, shows position and total time, and, if playing, starts the
	 * once-per-second progressUpdater loop; an unprepared player shows progress 0. A -1 position
	 * or duration is shown as "0:00". It also reinstalls the drag listener and syncs the play and
	 * pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view, left by playTrack or onStop, forces the title to be
					// reloaded from the service.
					if (trackTitleView == null){
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1){
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1){
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. Only user drags act: they seek when this
				// playlist is playing, and always update the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) {}
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * Exactly one of the two buttons is visible; pause shows only when playing is true and the
	 * service holds this playlist, so playback of another playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean play = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Managed dialogs: showDialog calls this once per id and keeps the result, then calls
	 * onPrepareDialog before each showing; removeDialog discards the dialog so the next showDialog
	 * builds a new one.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case TRACKINFO_DIALOG:{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
				builder.a();
				builder.a(trackInfoView);
				builder.a(new DialogInterface.OnClickListener() {
					// Both the button and a cancel clear showingTrackInfo, so onPrepareDialog and
					// the saved state treat the dialog as closed.
					public final void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				});
				builder.a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}

				});
				dialog = builder.b();
			} break;
			case PROGRESS_DIALOG:{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch, forgets the item and
				// removes the dialog; with no task running nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
			} break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Called with a fetch result, possibly from a background thread, so the UI work is posted to
	 * the main-thread handler. The task and pending item are cleared immediately, before the
	 * posted work runs.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata data) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG);
					// Null or the empty marker means no metadata: the title is the item's title
					// alone and the stream section is blank.
					if (data == null || data == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String eol = System.getProperty("line.separator");
						// Item title T and song title S give T, a blank line, then S, using the
						// platform line separator.
						if (data.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + data.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream section reports online when status is non-zero, then current
						// and unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = (data.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
							getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, data.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, data.maxListeners) + eol +
							getString(R.string.metadata_bitrate, data.bitrate);
					}
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACKINFO_DIALOG);
					// Recording the uri makes isHtmlChanged false for the same stream, so the next
					// request for it skips the fetch and shows empty info at once.
					if ((data == null || data == TrackMetadata.empty()) && item.type.isLiveStream()) {
						lastHtml = item.uri;
					}
				}
			});
		}
	}
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null){
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null){
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
				// naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	/**
	 * statusText is stored even when the view is missing, so the text still survives in the saved
	 * state.
	 */
	private void setTrackTitle(String trackTitle){
		statusText = trackTitle;
		if (trackTitleView == null){
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null){
			trackTitleView.setText(trackTitle);
		}
	}
	private void setCurrentTime(String currentTime){
		if (currentTimeView == null){
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null){
			currentTimeView.setText(currentTime);
		}
	}
	private void setTotalTime(String totalTime){
		if (totalTimeView == null){
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null){
			totalTimeView.setText(totalTime);
		}
	}
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A color of -1 means no swatch, leaving the control background as it is; the text colour is
	 * applied either way.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout parent = (LinearLayout)findViewById(R.id.music_controls);
			if (parent != null) {
				parent.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}
	/**
	 * A color of -1 takes the text colour of the toolbar theme. Buttons, title and times use
	 * themeColor, while shuffle and repeat start in accentColor, the theme's inactive shade of it;
	 * updateShuffleIndicator and updateRepeatIndicator switch those two to themeColor when a mode
	 * is on.
	 */
	private void applyToolbarTheme(int color){
		if (color == -1){
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0){
				themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		}
		else {
			themeColor = color;
		}
		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentView = (TextView)findViewById(R.id.track_title);
		if (currentView != null) {
			currentView.setTextColor(themeColor);
		}
		currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null){
			currentView.setTextColor(themeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		currentView = (TextView)findViewById(R.id.time_total);
		if (currentView != null){
			currentView.setTextColor(themeColor);
		}
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACKINFO_DIALOG) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream and description sections each show heading, divider
				// and text only when their text is non-empty, and hide all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted because the text has just been set and the view has
						// not been laid out yet.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// Picks the fetch: a live stream uses MetadataFetchTask unless its uri equals
			// lastHtml, an asset uses AssetTrackInfoTask on a file descriptor, and anything else
			// uses FileTrackInfoTask on the uri. Every path ends in showTrackInfo.
			final AudioItem item = gettingTrackInfo;

			if (item != null) {
				boolean isLive = item.type.isLiveStream();

				if (isLive) {
					if (isHtmlChanged(item.uri)) {
						gettingTrackInfo = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(final TrackMetadata result) {
								showTrackInfo(item, result);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					gettingTrackInfo = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(final TrackMetadata result) {
							showTrackInfo(item, result);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							// Asset paths are prefixed with the playlist folder: folder "audio"
							// and uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens
							// "a.mp3".
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)){
								path = folder + "/" + path;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							task.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						FileTrackInfoTask task = new FileTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if(shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeMenuItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if(repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeMenuItem = repeatModeMenu.findItem(repeatModeId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SAVE_FILES_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SAVE_FILES_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SAVE_FILES_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.share:
				processed = true;
				String text = "";
				// A prepared service supplies the now-playing text, skipped when it equals the
				// no_track placeholder, plus a shareable uri; otherwise the local current item is
				// described. An empty result falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()){
						if (text.length() > 0){
							text += " ";
						}
						text += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeStyle));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				break;
			case R.id.stop:
				processed = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// The scroll position is saved first so refreshList can return to it once the expanded
			// playlist arrives.
			case R.id.refresh:
				processed = true;
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					processed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					processed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					processed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.goto_current_track:
				processed = true;
				// Scrolls only when a current track exists; an index of -1 shows a toast instead.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}
	/**
	 * A null url counts as unchanged, so no fetch is started for it.
	 */
	private boolean isHtmlChanged(String url) {
		return url != null && !url.equals(lastHtml);
	}
	/**
	 * The local playlist is always switched and shuffled. The service's playlist is shuffled only
	 * when there is no local playlist or hasSameOrder returns false. The choice is stored under
	 * PLAYLIST_MODE, the key getShuffleMode reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null){
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null){
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE){
				if (playlist != null){
					if (!servicePlaylist.hasSameOrder(playlist)){
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}
	/**
	 * Applies the mode to the service and the local playlist, recolours the indicator and stores
	 * the name under REPEAT_MODE, the key getRepeatMode reads. A null or empty message skips the
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null){
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.AudioActivity", MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}
	/**
	 * One Toast object is reused, so each message replaces the text of the same toast instead of
	 * creating a new one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * SEQUENTIAL and any unknown mode reset the icon and use the inactive accent colour; SHUFFLE
	 * keeps the current icon and only switches to themeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * OFF and unknown modes use the plain repeat icon in the accent colour; ONE_TRACK uses the
	 * repeat-one icon and ALL_TRACKS the plain icon, both ending in themeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode){
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Binds AudioService with a START intent unless already bound or binding, binds
	 * AudioCacheService, and registers the three receivers, each once, until onStop removes them.
	 * updateSeekBar runs last; if the service has not connected yet the bar stays disabled until
	 * onServiceConnected calls it again.
	 */
	protected void onStart() {
		super.onStart();
		this.playbackMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		this.updateSeekBar();
	}
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen result is handled: with access now granted and both
		// pending values set, the storage step is replayed; without access the pending request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					saveWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(SAVED_LAST_BAD_HTML, lastHtml);
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Runs once per second while the service is playing: it updates the bar and time label, then
	 * reposts itself. The loop ends when playback stops, the service is gone or seekBar is null
	 * after onStop; updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1){
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Without a menu item yet, only startProgressWhenReady is set, for onCreateOptionsMenu to pick
	 * up.
	 */
	void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Clears startProgressWhenReady in every case, so a request still waiting for the menu is
	 * dropped.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Saves the scroll position each time the screen leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio219957_PlaylistManager.isSaving(this)){
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unbinds when bound or still binding and clears both flags, so the next onStart binds
		// again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
	// Blinking stops with the screen and the time is left visible; onServiceConnected starts
	// it again after the next onStart rebinds while paused.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are nulled so later lookups run again, which also ends the progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	protected void onDestroy() {
		// A running track-info fetch is cancelled so it no longer reports to this activity.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}
	@Override
	protected void onUserLeaveHint() {}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused){
				if (blinker != null){
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0){
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)){
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null){
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending refresh starts track 0 once the service is reachable, then clears the
				// flag.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCacheLoad("Audio219957_cache.dat");
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio219957.this;
			cacheTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackLoader = null;
		}
	};
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.STATE");
					intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name.
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateName);
					switch (audioState) {
						// Stopped resets bar and time, shows play, stops the blinker with the time
						// visible, and blanks the title unless it already shows the no_track
						// placeholder.
						case Stopped: {
							if (seekBar == null){
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null){
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
						}
						break;
						// Paused shows play and starts the blinking time label.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null){
								blinker.start();
							}
							break;
						// Preparing takes the title from the service, shows pause and resets bar
						// and time to zero before the new track starts.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null){
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
						}
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; while the service is stopped
					// any other text is blanked unless the title already shows the placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0){
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))){
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if (!"com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals(action)
						&& "com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old local playlist: true when the service has no playlist or holds
				// the same one.
				boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist storedPlaylist = Audio219957_PlaylistManager.getCurrentPlaylist();
				if (storedPlaylist != null) {
					playlist = storedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlayerState(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is saved right away through the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist storedPlaylist = Audio219957_PlaylistManager.getCurrentPlaylist();
				if (storedPlaylist != null) {
					playlist = storedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlayerState(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
		/**
		 * When the service holds the same playlist but not an equal copy, finds the service's
		 * current item in the new playlist: the service's index is kept if it still points at that
		 * item, otherwise the item is looked up, then its uri. A valid result becomes the current
		 * index. A service on another playlist returns early and keeps its own playlist.
		 */
		private void mergePlayerState(Playlist playlist) {
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.checkConsistency();
					if (!servicePlaylist.isEqualTo(Audio219957.this.playlist)) {
						if (!servicePlaylist.isSameAs(playlist)) {
							return;
						}
						int stateIndex = servicePlaylist.getCurrentIndex();
						if (stateIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(stateIndex), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								stateIndex = playlist.indexOf(item);
								if (stateIndex == -1) {
									stateIndex = playlist.indexOfUri(item.uri);
								}
							} else {
								stateIndex = -1;
							}
						}
						int currentIndex = stateIndex;
						if (playlist.isValidIndex(currentIndex)) {
							playlist.setCurrentIndex(currentIndex);
						}
					}
					// The playback state is copied even when isEqualTo() is true, so the list rows
					// show the service's real state.
					playlist.playerState = audioService.getState();
				}
				// The merged playlist is handed to the service even when the service had none.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
			}
		}
	}
	/**
	 * Gives the manager an empty playlist carrying the name, source and stored modes, plus the
	 * resource ids and file name needed to fill it, asking it to save after expanding. The result
	 * returns as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219957_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio219957/playlist_698220_495624_219957";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist thatPlaylist = builder.build();
		Audio219957_PlaylistManager.setCurrentPlaylist(thatPlaylist);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219957_track_files);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219957_track_titles);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219957_track_descriptions);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219957_track_types);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219957_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * The playlist is registered with the manager before the SAVE intent is sent, so the service
	 * finds it when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.action.SAVE", null, this, Audio219957_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219957_playlist.json");
		Audio219957_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Runs on a background thread and reads the activity's fields directly. For each track it
	 * marks cached entries uncached when their file is gone, queues downloads, and realigns cache
	 * play states with the service. The Boolean result tells onPostExecute whether rows need
	 * redrawing.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio219957 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				// With storage unavailable, deleteStale is false, so every cached entry is marked
				// uncached; with storage available only entries whose file is missing are.
				boolean deleteStale = CachePolicy.isStorageAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
					AudioItem current = isPlayingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = (AudioItem)playlist.getItem(i);

						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.matches(current);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached && (!deleteStale || !(activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists()))) {
									activity.audioCacheService.setItemCached(url, false);
									changed = true;
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued items are downloaded when auto-download is on and the
								// track is downloadable and not a live stream.
								if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingCurrent || !isCurrent) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The track the service is on is marked STREAMING or PLAYING while
							// playing, or PAUSED when paused; a stopped service changes nothing.
							if (isPlayingCurrent && isCurrent) {
								if (audioService.isPlaying()){
									if (audioService.isStreaming()){
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the missing-file check runs.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = (AudioItem)playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached && (!deleteStale || !(activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists()))) {
									activity.audioCacheService.setItemCached(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		protected final void onCancelled() {}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean)result;
			if (!isCancelled()) {
				if (b.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before widening to long.
	 */
	private static final long ONE_DAY =  1000 * 60 * 60 * 24;
	/**
	 * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the
	 * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.action.LOAD", null, this, Audio219957_PlaylistManager.class);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219957_playlist.json");
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * For expandable playlists, coming back refreshes the ad and, depending on the manager's
	 * status, expands again (EXPANDED) or loads with ONE_DAY as maximum age (SAVED); other
	 * statuses do nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable){
			AdManager.refresh();
			PlaylistStatus status = Audio219957_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(ONE_DAY);
			}
		}
	}
}
