/*
 * Runs a playlist screen where the user browses tracks and controls playback through a bound
 * AudioService. The same screen handles per-track actions: download, cache deletion, track info,
 * sharing, and setting a track as ringtone, notification or alarm sound. onStart binds the player
 * and cache services and registers three broadcast receivers; onStop saves an expandable playlist,
 * cancels the cache cleanup task, unbinds both services and unregisters the receivers. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio219976_PlaylistManager, whose broadcasts replace the playlist field and pass it to the
 * service through applyPlaylist. Shuffle and repeat modes are kept in shared preferences and
 * reapplied to every new list, so they survive list replacement.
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
 * Implements View.OnClickListener for the transport and mode buttons, and both PlaylistAdapter
 * listener interfaces, so row taps and long-press menus from the list route back into playTrack,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio219976 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Builds share text for one item. The title is followed by whichever of artist, album and year
     * are non-empty, in parentheses and comma-separated, then the URI when hasShareableUri is
     * true, and the whole is wrapped by the listening_to format string. For example, title "Track
     * 1" with artist "Choir" and album "Hymns" but no year gives "Track 1 (Choir, Hymns)" inside
     * that format. Without a title it falls back to the bare URI, and a null item passes an empty
     * string to the format.
     */
    private String getNowPlayingText( AudioItem item )
    {
        String nowPlayingText = "";
        if ( item != null )
        {
            String itemName = item.title;
            if ( itemName != null && itemName.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ( ( artist != null ) && ( artist.length() > 0 ) );
                boolean hasAlbum = ( ( album != null ) && ( album.length() > 0 ) );
                boolean hasYear = ( ( year != null ) && ( year.length() > 0 ) );
                // Whichever branch matches first adds exactly one opening parenthesis, so the
                // single closing parenthesis added after the chain always balances it.
                if ( hasArtist || hasAlbum || hasYear )
                {
                    // With an artist present, album and year are appended after it; the else-if
                    // branches below run only when the artist is missing, so the artist always
                    // comes first.
                    if ( hasArtist )
                    {
                        itemName += " (" + artist;
                        if ( hasAlbum )
                        {
                            itemName += ", " + album;
                        }
                        if ( hasYear )
                        {
                            itemName += ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        itemName += " (" + album;
                        if ( hasYear )
                        {
                            itemName += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        itemName += " (" + year;
                    }
                    itemName += ")";
                }
                // The URI is appended even after a parenthesised suffix, separated by one space,
                // e.g. "Track 1 (Choir) " followed by the item's URI.
                if ( item.hasShareableUri() )
                {
                    if ( itemName.length() > 0 )
                    {
                        itemName += " ";
                    }
                    itemName += item.uri;
                }
                nowPlayingText = itemName;
            }
            else
            {
                // Without a title the metadata is ignored even if present, and the result is the
                // raw URI or stays empty when the URI is also empty.
                String filepath = item.uri;
                if ( filepath != null && filepath.length() > 0 )
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The listening_to resource is applied to the assembled text in every case, including when
        // nowPlayingText is still empty.
        return getString( R.string.listening_to, nowPlayingText );
    }

    /**
     * Receives the player service's broadcasts and updates the controls and list, but only while
     * the service's list isSameAs this screen's playlist; broadcasts about any other list are
     * dropped without effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // The guard is also false while audioService is still null before binding completes,
            // so early broadcasts are skipped; onServiceConnected calls updateSeekBar to bring the
            // controls up to date.
            if ( isPlayingCurrentPlaylist() )
            {
                if ( "com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String stateName = intent.getStringExtra( "com.valneren.audiobible.holybible.hyby.extra.STATE" );
                    // Enum.valueOf throws IllegalArgumentException if the extra names no
                    // PlaybackState constant, and NullPointerException if the STATE extra is
                    // missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

                    switch ( state )
                    {
                        // A track is being prepared: take the title from the service, show the
                        // pause button, end any paused blink and zero the position display before
                        // the real duration is known.
                        case Preparing:
                            if ( audioService != null )
                            {
                                setStatusText( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseButtons( true );
                            stopBlinking();
                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            break;

                        // Stopping returns the seek bar and time to zero and shows the play
                        // button.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons( false );
                            stopBlinking();
                            // The title is cleared only when it is not already the no_track text,
                            // so a placeholder shown for an empty list survives the stop.
                            if ( ( statusText != null )
                                    && !statusText.equals( getString( R.string.no_track ) ) )
                            {
                                setStatusText( "" );
                            }
                            break;

                        // updateSeekBar reads the duration and position from the service and
                        // starts progressUpdater, which keeps reposting itself while the service
                        // reports playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons( true );
                            stopBlinking();
                            break;

                        // Paused keeps the seek position where it is and blinks the current-time
                        // label as the paused cue.
                        case Paused:
                            updatePlayPauseButtons( false );
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state broadcast rebinds all rows, including states that fell through
                    // to default, so the list redraws whenever playback state changes.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ( "com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    // POSITION_CHANGED carries the position in the same units as the seek bar
                    // maximum set from getDuration, so it goes straight into setProgress and
                    // TimeFormatter; a missing extra reads as 0.
                    if ( seekBar != null )
                    {
                        int seekPosition = intent.getIntExtra( "com.valneren.audiobible.holybible.hyby.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( seekPosition );
                        setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                    }
                }
                else if ( "com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    String nowPlayingText = intent.getStringExtra( "com.valneren.audiobible.holybible.hyby.extra.NOW_PLAYING_TEXT" );
                    // A missing or empty now-playing text is replaced by the no_track placeholder.
                    if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) )
                    {
                        nowPlayingText = getString( R.string.no_track );
                    }
                    else if ( ( audioService != null )
                            && ( audioService.getState() == AudioService.PlaybackState.Stopped ) )
                    {
                        // if playback stopped, only overwrite empty text
                        if ( ( statusText != null )
                                && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            nowPlayingText = "";
                        }
                    }
                    // After a stop with a real title, nowPlayingText is emptied above when the
                    // current status is not the placeholder, so a finished track's name does not
                    // linger.
                    setStatusText( nowPlayingText );
                }
                else if ( "com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }
                else if ( "com.valneren.audiobible.holybible.hyby.broadcast.ERROR".equals( action ) )
                {
                    // An error message replaces the title text; a broadcast without a message
                    // leaves the current title in place.
                    String errorMessage = intent.getStringExtra( "com.valneren.audiobible.holybible.hyby.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null )
                    {
                        setStatusText( errorMessage );
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's load, expand, save and error broadcasts. The loaded and
     * expanded cases read the new list from the static
     * Audio219976_PlaylistManager.getCurrentPlaylist rather than from the intent, so that static
     * value is the only handoff between the manager and this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // sameList starts true and becomes false when no service is bound or the service
                // holds a list that is not isSameAs the old playlist field; a service holding no
                // list at all leaves it true.
                boolean sameList = true;
                if ( ( audioService == null )
                        || ( ( audioService.getPlaylist() != null ) && !audioService.getPlaylist().isSameAs( playlist ) ) )
                {
                    sameList = false;
                }

                // keep the stored playlist options when the new list replaces the old one
                Playlist.RepeatMode localModeRepeat = getRepeatMode();
                Playlist.ShuffleMode localModeDisplay = getShuffleMode();

                // A null current playlist from the manager leaves the screen unchanged, including
                // the old playlist field.
                Playlist newPlaylist = Audio219976_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = localModeRepeat;
                    playlist.shuffleMode = localModeDisplay;

                    // The field and the argument are now the same object, so every comparison
                    // inside applyPlaylist against this.playlist is against the new list.
                    applyPlaylist( playlist );

                    // refreshList passes the new list to the adapter and restores the saved scroll
                    // row.
                    refreshList();

                    updateModeIndicators();

                    // save loaded playlist back to a file with known name
                    savePlaylistFile();

                    // if playing track and playlist changed, switch playlists
                    if ( sameList )
                    {
                        // When the service was on this list, it is pointed at the new object and
                        // startIndex reset to 0; applyPlaylist already applied the same two calls
                        // whenever a service is bound.
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    // updateSeekBar re-reads the service after the list object changed,
                    // re-enabling or disabling the bar according to isPlayingCurrentPlaylist.
                    updateSeekBar();
                    // update blinking status text if paused
                    if ( ( audioService != null ) && isPlayingCurrentPlaylist()
                            && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
                    {
                        startBlinking();
                    }
                }
            }
            else if ( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // no old playlist file, so just start the expander.
                expandPlaylist();
            }
            else if ( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Follows the same replacement sequence as PLAYLIST_LOADED. The list is not
                // written back here, because expandPlaylist already asked the manager to save
                // after expanding. The refresh spinner is stopped whether or not a list arrived.
                boolean sameList = true;
                if ( ( audioService == null )
                        || ( ( audioService.getPlaylist() != null ) && !audioService.getPlaylist().isSameAs( playlist ) ) )
                {
                    sameList = false;
                }

                // keep the stored playlist options when the new list replaces the old one
                Playlist.RepeatMode localModeRepeat = getRepeatMode();
                Playlist.ShuffleMode localModeDisplay = getShuffleMode();

                Playlist newPlaylist = Audio219976_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = localModeRepeat;
                    playlist.shuffleMode = localModeDisplay;

                    applyPlaylist( playlist );

                    refreshList();
                    updateModeIndicators();

                    if ( sameList )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // PlaylistStatus.valueOf throws if the status string matches no constant; only
                // ERROR_EXPANDING has an effect, ending the spinner that expandPlaylist started.
                String statusString = intent.getStringExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS" );
                if ( statusString != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a playlist to the bound service while keeping playback on the track already sounding.
     * When the service's list is not isSameAs the new one, the method returns without touching the
     * service. Otherwise the playing item is located in the new list and made current there, the
     * player state is copied across, and the list is installed. When the service has no list yet,
     * the new list is installed directly; with no service or a null argument nothing happens.
     */
    private void applyPlaylist( Playlist playlist )
    {
        if ( ( audioService != null ) && ( playlist != null ) )
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if ( currentPlaylist != null )
            {
                Playlist.checkConsistency();
                // A list that isEqualTo the screen's list skips the index search and goes straight
                // to copying the player state.
                if ( !currentPlaylist.isEqualTo( this.playlist ) )
                {
                    // loaded playlist has same contents, but might have a different track list
                    if ( !currentPlaylist.isSameAs( playlist ) )
                    {
                        // A different playlist is playing, so the service keeps its own list and
                        // the new one is not installed in it.
                        return;
                    }

                    // see if current index works with loaded track list
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // one playing. Otherwise the playing item is looked up in the new list, first
                    // by indexOf and then by URI, so an item that fails the first match can still
                    // be found by its URI alone.
                    if ( ( trackIndex == PLAYLIST_POSITION_NOT_FOUND )
                            || !AudioItem.areSame( currentPlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if ( nowPlayingItem != null )
                        {
                            trackIndex = playlist.indexOf( nowPlayingItem );
                            if ( trackIndex == PLAYLIST_POSITION_NOT_FOUND )
                            {
                                trackIndex = playlist.indexOfUri( nowPlayingItem.uri );
                            }
                        }
                        else
                        {
                            // Nothing is playing, so the index becomes -1 and the validity check
                            // below leaves the new list's current index as it was.
                            trackIndex = PLAYLIST_POSITION_NOT_FOUND;
                        }
                    }

                    // make sure track index is valid before we go further
                    if ( playlist.isValidIndex( trackIndex ) )
                    {
                        // isValidIndex rejects -1 and out-of-range values, so an item that
                        // vanished from the refreshed list does not move the current index.
                        playlist.setCurrentIndex( trackIndex );
                    }
                }

                // Copying the state onto the new object lets savePreferences later store the
                // service's state through playlist.playerState.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use or hands the current playlist to the existing adapter. It
     * then scrolls back to the row savePreferences stored under listIndex. If pendingSync is set,
     * it starts track 0 when the service is stopped, or paused on a list that is not this one. A
     * missing playlistView makes the whole method a no-op.
     */
    void refreshList()
    {
        if ( playlistView != null )
        {
            if ( playlistView.getAdapter() == null )
            {
                playlistView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio219976 ) );
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if ( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                }
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                // listIndex defaults to 0 before anything was saved, which scrolls to the top of
                // the list.
                int listIndex = prefs.getInt( "listIndex", 0 );
                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition( listIndex );
                }
            }

            // pendingSync is checked here and in onServiceConnected; whichever runs first with
            // both a playlist and a service clears it, whether or not playback started.
            if ( pendingSync && ( playlist != null ) && ( audioService != null ) )
            {
                boolean sameList = playlist.isSameAs( audioService.getPlaylist() );

                // play if stopped, or if paused on a track from a different list
                if ( audioService.isStopped() || ( audioService.isPaused() && !sameList ) )
                {
                    playTrack( 0 );
                }

                pendingSync = false;
            }
        }
    }

    /**
     * True only with a bound service and a non-null playlist that isSameAs the service's list; the
     * service's list is passed to isSameAs even when it is null.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ( audioService != null ) && ( playlist != null ) && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName( int type )
    {
        switch ( type )
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString( R.string.ringtone );

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString( R.string.notification_sound );

        case RingtoneManager.TYPE_ALARM:
            return getString( R.string.alarm_sound );

        default:
            throw new IllegalArgumentException( "Invalid type: " + type );
        }
    }

    /**
     * Treats the device as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a
     * null TelephonyManager also counts as having service.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        if ( ( telephonyManager != null ) && ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) )
        {
            hasService = false;
        }
        return hasService;
    }

    /**
     * Checks every precondition and then hands the work to SetRingtoneService. External storage
     * must be mounted, a playlist must exist, the index must be valid, live streams are refused,
     * and ringtones are refused on devices without telephony. Each refusal is reported with a long
     * toast; when all checks pass, the service is started with the item.
     */
    private void setItemAsSound( int itemIndex, int type )
    {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if (playlist != null) {
                // An invalid index, e.g. -1 left in pendingTrackIndex after a reset, yields null
                // here and the could-not-get-item toast rather than an exception.
                AudioItem playlistItem = playlist.isValidIndex( itemIndex ) ? playlist.getItem( itemIndex ) : null;
                if ( playlistItem != null )
                {
                    if ( playlistItem.type.isLiveStream() )
                    {
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ),
                                Toast.LENGTH_LONG ).show();
                    }
                    else if ( !hasPhoneService() && ( type == RingtoneManager.TYPE_RINGTONE ) )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        // The playlist folder travels with the item because item URIs can be
                        // relative to it, as the asset path joining in onPrepareDialog shows.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_ITEM", playlistItem );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * From API 23, writing system settings needs the separate WRITE_SETTINGS grant, which
     * Settings.System.canWrite reports; older versions grant it at install time, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite( this );
        }
        else
        {
            return true;
        }
    }

    /**
     * Applies a repeat mode to the service, the screen's playlist and the indicator. It then
     * persists the mode under REPEAT_MODE in the AudioActivity preferences that getRepeatMode
     * reads, so the choice also overrides modes carried by later loaded or expanded lists. A
     * non-empty message is shown as a short toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator( mode );

        // store prefs
        SharedPreferences prefs = getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.AudioActivity",
                Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if ( prefsEd != null )
            {
                prefsEd.putString( "REPEAT_MODE", mode.name() );
                // commit writes synchronously, so a getRepeatMode call right after this already
                // sees the new value.
                prefsEd.commit();
            }
        }
        if ( ( message != null ) && ( message.length() > 0 ) )
        {
            showToast( message );
        }
    }

    /**
     * Records the pending sound type and row, then asks for confirmation before opening the system
     * write-settings screen for this package. Request code 50 is the value onActivityResult
     * matches to resume the request. Declining or cancelling resets both pending values to -1.
     */
    private void requestWriteSettings( int requestCode, int itemIndex )
    {
        pendingSoundType = requestCode;
        pendingTrackIndex = itemIndex;

        showConfirmDialog( getString( R.string.write_settings_permission_request ), new
                DialogInterface
                .OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch ( which )
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                    // The package URI opens the settings screen directly on this app's own entry.
                    intent.setData( Uri.parse( "package:com.valneren.audiobible.holybible.hyby" ) );
                    startActivityForResult( intent, 50 );
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }

    /**
     * Second gate, after write-settings: the storage permission. When it is already granted, the
     * request code maps to a RingtoneManager type and setItemAsSound runs at once. Otherwise
     * WRITE_EXTERNAL_STORAGE is requested, reusing the request code as the permission code, and
     * onRequestPermissionsResult finishes the job from the saved pending values. A rationale
     * dialog comes first when the system advises one.
     */
    private void setSoundWithPermission( int requestCode, int itemIndex )
    {
        pendingSoundType = requestCode;
        pendingTrackIndex = itemIndex;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface
                        .OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingSoundType still holds requestCode here, so the permission
                            // result comes back with the same code as the direct request below.
                            ActivityCompat.requestPermissions( Audio219976.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType );
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );
            }
            else
            {
                ActivityCompat.requestPermissions( this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
            }
        }
        else
        {
            // Permission has already been granted
            switch ( requestCode )
            {
            // The PERMISSION_REQUEST codes map to types explicitly here, not by numeric value,
            // even though 1, 2 and 3 coincide with the first three MENU_GROUP ids.
            case PERMISSION_REQUEST_RINGTONE:
                setItemAsSound( itemIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                setItemAsSound( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case PERMISSION_REQUEST_ALARM:
                setItemAsSound( itemIndex, RingtoneManager.TYPE_ALARM );
                break;

            default:
                break;
            }
            // Clearing after the synchronous call keeps a later onActivityResult from replaying a
            // request that has already run.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The lookup result is cached in totalTimeView; if the controls layout lacks the view, the
     * text is silently not shown.
     */
    private void setTotalTimeText( String text )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    /**
     * currentTimeView is looked up once and kept; stopBlinking and the blinker both skip their
     * work until this lookup has happened.
     */
    private void setCurrentTimeText( String text )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }

    /**
     * statusText mirrors the title so the Stopped and now-playing branches can compare it against
     * no_track, and so onSaveInstanceState can restore it. The view is looked up again after
     * playTrack and onStop null titleView.
     */
    private void setStatusText( String text )
    {
        statusText = text;

        if ( titleView == null )
        {
            titleView = (TextView) findViewById( R.id.track_title );
        }
        if ( titleView != null )
        {
            titleView.setText( text );
        }
    }

    /**
     * Starts one row through the service. It sets the list's current index, installs this playlist
     * in the service and sends the play action with the row as TRACK_INDEX. Nothing reaches the
     * service if the adapter has no item at that index or no service is bound. After a dropped
     * connection a new bind is requested; otherwise the seek bar is refreshed at once.
     */
    private void playTrack( int itemIndex )
    {
        if ( playlist != null )
        {
            // The index is set before the checks below, so the row becomes current locally even
            // when the service call is skipped.
            playlist.setCurrentIndex( itemIndex );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (AudioItem) ( ( adapter != null ) ? adapter.getItem( itemIndex ) : null );
        if ( ( item != null ) && ( audioService != null ) )
        {
            // Restart service with playlist. Restarts current playlist since it passes item index.
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService
                    .getClass() );
            intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", itemIndex );
            startService( intent );
            // Nulling titleView makes updateSeekBar take the title from the service, since it
            // calls setStatusText only while titleView is null.
            titleView = null;

            if ( !serviceBound )
            {
                bindRequested = true;
                // The bind uses the same play intent; once connected, onServiceConnected refreshes
                // the seek bar and mode indicators.
                bindService( intent, playerConnection, BIND_AUTO_CREATE );
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick( int position )
    {
        // Negative positions, e.g. RecyclerView.NO_POSITION (-1), are ignored.
        if ( position >= 0 )
        {
            playTrack( position );
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row index as its item id and a MENU_GROUP constant as its group id,
     * which is how onContextItemSelected recovers both the row and the action. The ringtone entry
     * appears only when allowRingtone is set and the device has telephony. An invalid index adds
     * no entries and no header.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int itemIndex )
    {
        if ( playlist != null )
        {
            if ( playlist.isValidIndex( itemIndex ) )
            {
                AudioItem item = playlist.getItem( itemIndex );
                if ( item != null )
                {
                    menu.setHeaderTitle( item.title );

                    // track info
                    menu.add( MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string
                            .audio_context_menu_track_info );
                }
                else
                {
                    // An index that is valid but holds a null item still gets the generic header
                    // and the sound and share entries, but no track-info entry.
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }
                if ( allowRingtone && hasPhoneService() )
                {
                    menu.add( MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone );
                }
                if ( allowNotification )
                {
                    menu.add( MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string
                            .audio_context_menu_notification_sound );
                }
                if ( allowAlarm )
                {
                    menu.add( MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound );
                }
                if ( allowShare )
                {
                    menu.add( MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share );
                }
            }
        }
    }

    /**
     * Dispatches on the menu group and treats the item id as the playlist row. An id of -1 or an
     * unknown group goes to the superclass; every handled group returns true, even when its own
     * checks stopped the action.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int itemIndex = item.getItemId();
        if ( itemIndex == PLAYLIST_POSITION_NOT_FOUND )
        {
            return super.onContextItemSelected( item );
        }

        Intent intent;
        switch ( item.getGroupId() )
        {
        case MENU_GROUP_RINGTONE:
            // Write-settings access is checked first; only when it is present does the
            // storage-permission step run, otherwise the request resumes from onActivityResult
            // after the settings screen.
            if ( allowRingtone )
            {
                if ( canWriteSettings() )
                {
                    setSoundWithPermission( PERMISSION_REQUEST_RINGTONE, itemIndex );
                }
                else
                {
                    requestWriteSettings( PERMISSION_REQUEST_RINGTONE, itemIndex );
                }
            }
            break;

        case MENU_GROUP_NOTIFICATION:
            if ( allowNotification )
            {
                if ( canWriteSettings() )
                {
                    setSoundWithPermission( PERMISSION_REQUEST_NOTIFICATION, itemIndex );
                }
                else
                {
                    requestWriteSettings( PERMISSION_REQUEST_NOTIFICATION, itemIndex );
                }
            }
            break;

        case MENU_GROUP_ALARM:
            if ( allowAlarm )
            {
                if ( canWriteSettings() )
                {
                    setSoundWithPermission( PERMISSION_REQUEST_ALARM, itemIndex );
                }
                else
                {
                    requestWriteSettings( PERMISSION_REQUEST_ALARM, itemIndex );
                }
            }
            break;

        case MENU_GROUP_SHARE:
            if ( allowShare )
            {
                // intent stays null when a lookup fails, so startActivity runs only after the
                // share text was built.
                intent = null;
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    if ( audioItem != null )
                    {
                        String nowPlayingText = getNowPlayingText( audioItem );

                        // The fallback text names the app through ThemeUtils.getAppName with the
                        // theme colour resolved in onCreate.
                        if ( nowPlayingText.length() == 0 )
                        {
                            nowPlayingText = getString( R.string.listening_to, ThemeUtils.getAppName( this, themeColor ) );
                        }

                        intent = new Intent( Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                if ( intent != null )
                {
                    startActivity( intent );
                }
            }
            break;

        case MENU_GROUP_TRACK_INFO:
            if ( playlist != null )
            {
                AudioItem trackAudioItem = playlist.getItem( itemIndex );
                if ( trackAudioItem != null )
                {
                    // The item is parked in pendingTrackItem because the lookup itself starts in
                    // onPrepareDialog for DIALOG_PROGRESS, which reads this field.
                    pendingTrackItem = trackAudioItem;
                    showDialog( DIALOG_PROGRESS );
                }
            }
            break;

        case MENU_GROUP_DOWNLOAD_PLAY:
            if ( playlist != null )
            {
                AudioItem listItem = playlist.getItem( itemIndex );
                // Downloads are limited to downloadable items that are not live streams. A bound
                // cache service is called directly; otherwise a DOWNLOAD intent starts it, with
                // AUTOPLAY true to match the third argument of the direct call.
                if ( ( listItem != null ) && listItem.isDownloadable() && !listItem.type.isLiveStream() )
                {
                    if ( audioCacheService != null )
                    {
                        audioCacheService.download( listItem.uri, false, true );
                    }
                    else
                    {
                        intent = new Intent( "com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.FROM_URI", listItem.uri );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", true );
                        startService( intent );
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        case MENU_GROUP_DOWNLOAD:
            if ( playlist != null )
            {
                AudioItem listItem = playlist.getItem( itemIndex );
                // Same checks as download-and-play, but the direct call and the intent both pass
                // false for autoplay.
                if ( ( listItem != null ) && listItem.isDownloadable() && !listItem.type.isLiveStream() )
                {
                    if ( audioCacheService != null )
                    {
                        audioCacheService.download( listItem.uri, false, false );
                    }
                    else
                    {
                        intent = new Intent( "com.valneren.audiobible.holybible.hyby.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.FROM_URI", listItem.uri );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.AUTOPLAY", false );
                        startService( intent );
                    }
                }
            }
            break;

        case MENU_GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent fallback when it is unbound.
            if ( ( playlist != null ) && ( audioCacheService != null ) )
            {
                AudioItem listItem = playlist.getItem( itemIndex );
                if ( listItem != null )
                {
                    audioCacheService.cancelDownload( listItem.uri );
                }
            }
            break;

        case MENU_GROUP_PLAY:
        case MENU_GROUP_RESUME:
            playTrack( itemIndex );
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case MENU_GROUP_PAUSE:
        {
            if ( ( audioService != null ) && ( playlist != null ) )
            {
                // Pause and stop act only when this row is the current track of the list the
                // service is playing; any other row is ignored.
                if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );

                    intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
        }
        break;

        case MENU_GROUP_STOP:
        {
            if ( ( audioService != null ) && ( playlist != null ) )
            {
                if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemIndex ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );

                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
        }
        break;

        case MENU_GROUP_SEEK_TO_BEGINNING:
            if ( ( audioService != null ) && ( playlist != null ) )
            {
                // For the playing row the service seeks to 0 and the cached position for its URI
                // is reset. For any other row, only the cached position is reset, and only with
                // the cache service bound. The list is redrawn only when one of these happened.
                boolean changed = false;
                boolean isPlayingThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );
                if ( isPlayingThisPlaylist && playlist.isCurrentIndex( itemIndex ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    audioService.seekTo( 0 );
                    if ( audioCacheService != null )
                    {
                        audioCacheService.setItemPosition( playlist.getItemUri( itemIndex ), 0 );
                    }
                    changed = true;
                }
                else if ( audioCacheService != null )
                {
                    audioCacheService.setItemPosition( playlist.getItemUri( itemIndex ), 0 );
                    changed = true;
                }
                if ( changed )
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case MENU_GROUP_DELETE:
            if ( playlist != null )
            {
                AudioItem itemToDelete = playlist.getItem( itemIndex );
                if ( itemToDelete != null )
                {
                    // Deletion goes through the cache service by URI, directly when it is bound or
                    // through the DELETE intent otherwise.
                    if ( audioCacheService != null )
                    {
                        audioCacheService.deleteItem( itemToDelete.uri );
                    }
                    else
                    {
                        intent = new Intent( "com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.FROM_URI", itemToDelete.uri );
                        startService( intent );
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected( item );
        }

        return true;
    }

    /**
     * Read from the default display in onCreate; -1 means it has not been read yet.
     */
    int displayRotation = -1;

    /**
     * True when the cache service is bound and a file exists at the path it maps the name to; null
     * or empty names return false without touching the file system.
     */
    private boolean isFileCached( String fileName )
    {
        return ( audioCacheService != null ) && ( fileName != null ) && ( fileName.length() > 0 )
                && new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * True for any non-null value other than lastBadHtml, so a live stream whose metadata came
     * back empty is not fetched again until another stream replaces the recorded URI.
     */
    private boolean isNewHtml( String html )
    {
        return ( html != null ) && !html.equals( lastBadHtml );
    }

    /**
     * Callback target for the three track-info tasks and for the failure paths. It clears the task
     * and pending item at once, then on the main handler swaps the progress dialog for the
     * track-info dialog with the scroll reset to the top. A live stream with null metadata, or the
     * exact object returned by TrackMetadata.empty(), has its URI recorded so the next request
     * skips the network.
     */
    void showTrackInfo( final AudioItem item, final TrackMetadata metadata )
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        // The handler was created with the activity on the main thread, so posting to it lets a
        // task callback from any thread touch the dialogs safely on the UI thread.
        final Handler handler = this.handler;
        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( DIALOG_PROGRESS );
                    applyTrackInfo( item, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    if ( ( ( metadata == null ) || ( metadata == TrackMetadata.empty() ) ) && item.type.isLiveStream() )
                    {
                        lastBadHtml = item.uri;
                    }
                }
            } );
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads for the info dialog. With real metadata, the
     * title gets the current song after a blank line, and a five-line block lists status,
     * listeners, peak, maximum and bitrate. Without metadata the title is the item title and the
     * block is empty. Artist, album and year are always set empty here, so those sections stay
     * hidden.
     */
    private void applyTrackInfo( AudioItem item, TrackMetadata metadata )
    {
        // The platform line separator is used between title parts and between lines of the stream
        // block.
        String lineSeparator = System.getProperty( "line.separator" );

        if ( ( metadata != null ) && ( metadata != TrackMetadata.empty() ) )
        {
            if ( metadata.getSongTitle().length() > 0 )
            {
                // E.g. item title "Radio" and song title "Hymn" give "Radio", two separators and
                // "Hymn", so the song appears after an empty line.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            StringBuilder stringBuilder = new StringBuilder();
            // A non-zero status is shown as online and zero as offline.
            stringBuilder.append( ( metadata.status != 0 ) ? getString( R.string
                    .metadata_status_online ) : getString( R.string.metadata_status_offline ) ).append( lineSeparator );
            // The current-listeners resource takes two arguments, current listeners first and
            // unique listeners second.
            stringBuilder.append( getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) ).append( lineSeparator );
            stringBuilder.append( getString( R.string.metadata_peak_listeners, metadata.peakListeners ) ).append( lineSeparator );
            stringBuilder.append( getString( R.string.metadata_max_listeners, metadata.maxListeners ) ).append( lineSeparator );
            stringBuilder.append( getString( R.string.metadata_bitrate, metadata.bitrate ) );

            trackInfoShoutcast = stringBuilder.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Snapshot of the info dialog's contents and scroll offset, saved in onSaveInstanceState and
     * restored in onCreate so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackItem is the item whose info is being fetched and survives recreation;
     * trackInfoTask is the running fetch, cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Set by showTrackInfo to a live stream whose metadata could not be read, and read by
     * isNewHtml. volatile makes a write from one thread visible to reads from another.
     */
    volatile String lastBadHtml;

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_PROGRESS = 3;
    /**
     * Group ids of context-menu entries; onContextItemSelected switches on them, and the row index
     * travels separately as the item id.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_RESUME = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_SEEK_TO_BEGINNING = 18;
    private final static int MENU_GROUP_DELETE = 19;

    /**
     * Returned by Playlist index lookups when an item is absent; onContextItemSelected also treats
     * it as an item id meaning no row.
     */
    private final static int PLAYLIST_POSITION_NOT_FOUND = -1;

    /**
     * -1 means unresolved; onCreate fills it from ThemeUtils.resolve, and the share fallbacks pass
     * it to getAppName.
     */
    int themeColor = -1;

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it about
     * the parent with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private boolean playlistExpandable;
    /**
     * The allow flags decide which context-menu entries appear and are checked again when an entry
     * is chosen.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * When true, the toolbar's share item is pinned visible with its icon; when false, the item is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface
            .OnCancelListener cancelListener )
    {
        // The caller's one click listener is passed twice and tells presses apart by the which
        // argument, BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers dismissal
        // without a button.
        new android.support.v7.app.c.a( this ).b( message ).a( listener ).b( listener ).a( cancelListener ).b().show();
    }

    /**
     * Whether the toolbar keeps its refresh item; set for expandable playlists and carried across
     * recreation in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * The list this screen shows. After onServiceConnected adopts the service's copy, it is the
     * same object the service holds, so index and mode changes made here are then visible to the
     * service too.
     */
    private Playlist playlist;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the created menu has a refresh entry; startRefreshProgress defers
     * through startProgressPending until it exists.
     */
    private MenuItem refreshItem;

    // listen to playback state changes
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks keep each one from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Text currently shown as the title, compared against no_track and saved under StatusText.
     */
    private String statusText;

    /**
     * Controls are cached on first lookup; onStop nulls titleView and seekBar so they are fetched
     * again from the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // play the first track once the playlist is applied
    private boolean pendingSync;

    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Background colour reported by onToolbarSwatchReady for the controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Both colours start as white with alpha 0xDF and are replaced by applyColors from onCreate
     * and onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * -1 means no sound request is waiting for a settings or permission result; otherwise they
     * hold the request code and the playlist row.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast instance, created lazily by showToast.
     */
    private Toast toast = null;

    /**
     * Request codes for ActivityCompat.requestPermissions and the pending sound type, mapped to
     * RingtoneManager types in setSoundWithPermission and onRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Remembers a refresh-spinner request made before the menu existed; onCreateOptionsMenu starts
     * it, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * True while the info dialog is open; both of the dialog's dismissal listeners clear it.
     */
    boolean showingTrackInfo;

    // must wait for service to be bound before calling methods on it
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so that onStart does not bind a second time while the
     * connection is pending; onStop clears both flags.
     */
    private boolean bindRequested = false;

    /**
     * Taken from the binder's serviceRef in onServiceConnected; onServiceDisconnected leaves it
     * set, and only onDestroy nulls it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound;
    private CacheLoader cacheLoader;

    /**
     * The running cleanup pass, created on each cache connection and cancelled in onStop.
     */
    private CacheCleanupTask cacheCleanupTask;

    private View trackInfoView;

    /**
     * Background pass that brings the cache service's per-item records in line with the files and
     * the player. Items marked cached are unmarked when their file is gone or storage is
     * unavailable. With a player service bound, queued items are downloaded when auto-download is
     * on, and PLAYING, STREAMING or PAUSED is moved onto the item actually playing. The list is
     * redrawn on the main thread only if a record changed.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        /**
         * Assigned right after construction in cacheConnection; doInBackground dereferences it
         * without a null check, so it must be set before execute.
         */
        Audio219976 activity;

        @Override
        protected final Object doInBackground( Object[] objList )
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ( ( playlist != null ) && ( activity.audioCacheService != null ) )
            {
                boolean cacheEnabled = CachePolicy.isStorageAvailable();
                boolean downloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if ( audioService != null )
                {
                    boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                    // When another list is playing, AudioItem.empty() is used so that no item in
                    // this list matches as the playing one.
                    AudioItem currentAudioItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemIndex = 0;
                    int numItems = playlist.size();
                    // isCancelled is checked before every item, so onStop's cancel(true) ends the
                    // loop at the next item.
                    while ( ( itemIndex < numItems ) && !isCancelled() )
                    {
                        AudioItem audioItem = playlist.getItem( itemIndex );
                        if ( audioItem != null )
                        {
                            String itemUri = audioItem.uri;
                            boolean isPlaying = audioItem.matches( currentAudioItem );
                            if ( activity.audioCacheService.hasItem( itemUri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( itemUri );
                                // A record is unmarked when storage is unavailable even if the
                                // file is still present, e.g. cacheEnabled false with an existing
                                // file still sets cached to false.
                                if ( cacheItem.cached && !( cacheEnabled && activity.isFileCached( itemUri ) ) )
                                {
                                    activity.audioCacheService.setItemCached( itemUri, false );
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download restarts only QUEUED items; because of the
                                // else-if, a queued item is never also reset from PLAYING in the
                                // same pass.
                                if ( ( downloadEnabled ) && ( state == CacheItem.CacheState.QUEUED ) )
                                {
                                    if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                                    {
                                        activity.audioCacheService.download( audioItem.uri, false, false );
                                    }
                                }
                                else if ( ( ( state == CacheItem.CacheState.PLAYING ) || ( state == CacheItem
                                        .CacheState.STREAMING ) ) && ( !sameList || !isPlaying ) )
                                {
                                    // items that are no longer playing must not stay marked as playing
                                    activity.audioCacheService.setItemState( itemUri, CacheItem.CacheState
                                            .STOPPED );
                                    // A stale PLAYING or STREAMING record becomes STOPPED, which
                                    // marks the list as changed so the rows are redrawn.
                                    changed = true;
                                }
                            }
                            // The playing item's state is then set from the service whether or not
                            // hasItem was true; e.g. a playing streamed item becomes STREAMING, a
                            // paused one PAUSED.
                            if ( sameList && isPlaying )
                            {
                                if ( audioService.isPlaying() )
                                {
                                    if ( audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setItemState( itemUri, CacheItem.CacheState
                                                .STREAMING );
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState( itemUri, CacheItem.CacheState
                                                .PLAYING );
                                        changed = true;
                                    }
                                }
                                else if ( audioService.isPaused() )
                                {
                                    activity.audioCacheService.setItemState( itemUri, CacheItem.CacheState
                                            .PAUSED );
                                    changed = true;
                                }
                            }
                        }
                        ++itemIndex;
                    }
                }
                else
                {
                    // Without a player service only the cached flags are corrected; play states
                    // are left as recorded.
                    int itemIndex = 0;
                    int numItems = playlist.size();
                    while ( ( itemIndex < numItems ) && !isCancelled() )
                    {
                        AudioItem audioItem = playlist.getItem( itemIndex );
                        if ( audioItem != null )
                        {
                            String itemUri = audioItem.uri;
                            if ( activity.audioCacheService.hasItem( itemUri )
                                    && activity.audioCacheService.getItem( itemUri ).cached
                                    && !( cacheEnabled && activity.isFileCached( itemUri ) ) )
                            {
                                activity.audioCacheService.setItemCached( itemUri, false );
                                changed = true;
                            }
                        }
                        ++itemIndex;
                    }
                }
            }
            // The flag is boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object changedObj )
        {
            Boolean changed = (Boolean) changedObj;
            // No redraw after cancellation, when nothing changed, or when the activity has no list
            // view.
            if ( !isCancelled() && changed && ( activity.playlistView != null ) )
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Toggled on each blink tick; the view is set from the old value before the flip, so ticks
     * alternate VISIBLE and INVISIBLE.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each time BlinkController runs this runnable it flips the current-time label; without a
     * looked-up label the tick does nothing and blinkVisible does not change.
     */
    private BlinkController blinker = new BlinkController( new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Copies the service position to the seek bar and time label and reposts itself every 1000 ms
     * while the service reports playing, so the loop ends on its own after a pause or stop. It
     * also ends once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        // A -1 position means no position is known, so the label shows 0:00 while
                        // -1 is still passed to setProgress.
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * On connect, the screen adopts the service's copy of the list when that copy isSameAs its own
     * and is non-empty. A service with no list, or an empty one, is made to use the screen's list
     * instead. The connection then honours pendingSync and refreshes the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The binder is cast to ServiceBinder, so this connection expects a service that
            // returns that binder type.
            audioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Resuming on a service paused on this playlist restarts the blink, which is not
            // otherwise triggered until the next state broadcast.
            if ( isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                startBlinking();
            }

            if ( ( playlist != null ) && ( audioService != null ) )
            {
                Playlist playlistFromService = audioService.getPlaylist();
                // A service with a missing or empty list is treated as having none and is switched
                // to the screen's list below.
                if ( ( playlistFromService != null ) && ( playlistFromService.size() != 0 ) )
                {
                    // A different non-empty list in the service is left as it is and keeps
                    // playing.
                    if ( playlist.isSameAs( playlistFromService ) )
                    {
                        // use the service's copy of the list, it holds the current track
                        playlist = playlistFromService;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( playlistFromService );
                        }
                    }
                }
                else
                {
                    // force service to use activity's play list
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }

                if ( pendingSync )
                {
                    playTrack( 0 );
                    pendingSync = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Only the flag changes; audioService keeps its value, and playTrack requests a new
            // bind when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache index is loaded from Audio219976_cache.dat and a fresh cleanup pass is
     * started, which onStop can cancel through cacheCleanupTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache( "Audio219976_cache.dat" );
            cacheCleanupTask = new CacheCleanupTask();
            cacheCleanupTask.activity = Audio219976.this;
            cacheCleanupTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private void startBlinking()
    {
        if ( blinker != null )
        {
            blinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, because the visibility reset needs
     * the view.
     */
    private void stopBlinking()
    {
        if ( ( blinker != null ) && ( currentTimeView != null ) )
        {
            blinker.stop();
            // the timer may have been hidden when blinking stopped
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Looks the seek bar up again if onStop nulled it, then zeroes both the bar and the
     * current-time label.
     */
    private void resetSeekBar()
    {
        if ( seekBar == null )
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setCurrentTimeText( "0:00" );
    }

    /**
     * Both modes are read from preferences rather than from the playlist, so the icons show the
     * persisted choice.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * is on this screen's list; e.g. playing true while another list plays still shows play.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setVisibility( showPause ? View.GONE : View.VISIBLE );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Sets the mode on the screen's list and on the service's list and reshuffles each. The
     * service list is not reshuffled when hasSameOrder reports it already matches the screen's
     * list. Switching to SEQUENTIAL only changes the flag; no reordering is done here. The mode is
     * persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;

            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        Playlist thisPlaylist = null;
        if ( audioService != null )
        {
            thisPlaylist = audioService.getPlaylist();
        }
        if ( thisPlaylist != null )
        {
            thisPlaylist.shuffleMode = mode;
            if ( ( mode == Playlist.ShuffleMode.SHUFFLE )
                    && ( ( playlist == null ) || !thisPlaylist.hasSameOrder( playlist ) ) )
            {
                thisPlaylist.shuffle();
            }
        }
        updateShuffleIndicator( mode );

        // store prefs
        SharedPreferences prefs = getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.AudioActivity",
                Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if ( prefsEd != null )
            {
                prefsEd.putString( "PLAYLIST_MODE", mode.name() );
                prefsEd.commit();
            }
        }
        if ( ( message != null ) && ( message.length() > 0 ) )
        {
            showToast( message );
        }
    }

    /**
     * OFF and any other value use the plain repeat icon in the inactive colour; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode )
    {
        ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
        {
            switch ( mode )
            {
                case OFF:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable
                            .ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable
                            .ic_repeat_one_black_24dp ) );
                    repeatButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable
                            .ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    // The later setColorFilter call replaces the earlier one, so ALL_TRACKS ends
                    // tinted with activeColor.
                    repeatButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    repeatButton.setImageDrawable( getResources().getDrawable( R.drawable
                            .ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Preferences come first: the stored REPEAT_MODE name, defaulting to OFF, is parsed with
     * valueOf, which throws if the stored string is not a RepeatMode name. The playlist, service
     * and OFF fallbacks apply only when no value was read.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.AudioActivity",
                Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist
                    .RepeatMode.OFF.name() ) );
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the existing toast
     * rather than creating another; empty or null messages show nothing.
     */
    private void showToast( String message )
    {
        if ( ( message != null ) && ( message.length() > 0 ) )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whichever icon is set, either from the layout or
     * from the last SEQUENTIAL call.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode )
    {
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable
                            .ic_shuffle_black_24dp ) );
                    shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable
                            .ic_shuffle_black_24dp ) );
                    shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, wins
     * over the playlist and the service, and valueOf throws on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.AudioActivity",
                Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist
                    .ShuffleMode.SEQUENTIAL.name() ) );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Derives the control colours. -1 means take the text colour of the toolbar theme, keeping the
     * previous active colour when the theme has no toolbar_theme attribute; any other value is
     * used directly. The inactive colour is derived from the active one through that theme, or
     * equals it. Then every control is tinted, with shuffle and repeat in the inactive colour
     * until their indicators are updated.
     */
    private void applyColors( int color )
    {
        if ( color == -1 )
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                activeColor = ThemeUtils.getTextColor( ThemeUtils.obtainTheme( this, toolbarTheme ) );
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.obtainTheme( this, toolbarTheme ), activeColor );
        }

        ImageView playImage = (ImageView) findViewById( R.id.play );
        if ( playImage != null )
        {
            playImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseImage = (ImageView) findViewById( R.id.pause );
        if ( pauseImage != null )
        {
            pauseImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView titleLabel = (TextView) findViewById( R.id.track_title );
        if ( titleLabel != null )
        {
            titleLabel.setTextColor( activeColor );
        }
        TextView currentLabel = (TextView) findViewById( R.id.time_current );
        if ( currentLabel != null )
        {
            currentLabel.setTextColor( activeColor );
        }
        ImageView prevImage = (ImageView) findViewById( R.id.prev );
        if ( prevImage != null )
        {
            prevImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView nextImage = (ImageView) findViewById( R.id.next );
        if ( nextImage != null )
        {
            nextImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffleImage = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleImage != null )
        {
            shuffleImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatImage = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatImage != null )
        {
            repeatImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        TextView totalLabel = (TextView) findViewById( R.id.time_total );
        if ( totalLabel != null )
        {
            totalLabel.setTextColor( activeColor );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        // With showShareAction set, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if ( showShareAction )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed is started now that the item can be found.
        if ( needRefreshAction )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if ( startProgressPending )
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    /**
     * Each time the menu opens, the submenu entries matching the persisted shuffle and repeat
     * modes are checked. Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and an
     * unknown repeat mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
        if ( menuItem != null )
        {
            SubMenu submenu = menuItem.getSubMenu();
            if ( submenu != null )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id
                        .shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem2 = submenu.findItem( menuId );
                if ( menuItem2 != null )
                {
                    menuItem2.setChecked( true );
                }
            }
        }
        menuItem = menu.findItem( R.id.repeat_mode );
        if ( menuItem != null )
        {
            SubMenu submenu = menuItem.getSubMenu();
            if ( submenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = 0;
                switch ( repeatMode )
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem2 = submenu.findItem( menuId );
                if ( menuItem2 != null )
                {
                    menuItem2.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The shuffle items leave handled false, so those selections also reach the superclass; the
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
            case R.id.share:
            {
                // The service's now-playing text is preferred when it has a prepared track, with
                // the item URI appended if shareable. Otherwise the screen's current playlist item
                // is used. Last of all comes a listening_to message with the app name.
                String nowPlayingText = "";
                if ( ( audioService != null ) && audioService.isPrepared() )
                {
                    String newStr = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as though it were a title.
                    if ( ( newStr != null ) && ( newStr.length() > 0 ) && !newStr.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlayingText = getString( R.string.listening_to, newStr );
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ( ( nowPlayingItem != null ) && nowPlayingItem.hasShareableUri() )
                    {
                        if ( nowPlayingText.length() > 0 )
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += nowPlayingItem.uri;
                    }
                }
                else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
                {
                    nowPlayingText = getNowPlayingText( playlist.getCurrentItem() );
                }

                if ( nowPlayingText.length() == 0 )
                {
                    nowPlayingText = getString( R.string.listening_to, ThemeUtils.getAppName( this, themeColor ) );
                }

                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                startActivity( sendIntent );
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
                {
                    // Only scrolls the list to the current row; playback is not changed.
                    layoutManager.scrollToPosition( playlist.getCurrentIndex() );
                }
                else
                {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can return to it when the
                // expanded list arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            switch ( view.getId() )
            {
                case R.id.play:
                {
                    if ( audioService != null )
                    {
                        // Play always installs this screen's list in the service and starts at its
                        // current index; with no playlist the index extra is 0.
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService
                                .getClass() );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.TRACK_INDEX", (playlist != null) ? playlist
                                .getCurrentIndex() : 0 );
                        intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0 );
                        startService( intent );
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause:
                {
                    if ( audioService != null )
                    {
                        startService( new Intent( audioService.getPauseAction(), null, this,
                                audioService.getClass() ) );
                    }
                    break;
                }

                case R.id.stop:
                {
                    if ( audioService != null )
                    {
                        startService( new Intent( audioService.getStopAction(), null, this,
                                audioService.getClass() ) );
                    }
                    break;
                }

                case R.id.prev:
                {
                    // Previous and next go through the service only when it is playing this list;
                    // otherwise they move the list's current index locally and redraw, without
                    // starting playback.
                    if ( isPlayingCurrentPlaylist() )
                    {
                        startService( new Intent( audioService.getPreviousAction(), null, this,
                                audioService.getClass() ) );
                    }
                    else if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    break;
                }

                case R.id.next:
                {
                    if ( isPlayingCurrentPlaylist() )
                    {
                        startService( new Intent( audioService.getNextAction(), null, this,
                                audioService.getClass() ) );
                    }
                    else if ( playlist != null )
                    {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes based on the persisted value, with a
                    // toast confirming the new state.
                    if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    {
                        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string
                                .audio_shuffle_is_on ) );
                    }
                    else
                    {
                        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string
                                .audio_shuffle_is_off ) );
                    }
                    break;

                case R.id.indicator_repeat:
                    final Playlist.RepeatMode nextModeRepeat;
                    nextModeRepeat = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                    // each time.
                    switch ( nextModeRepeat )
                    {
                        case OFF:
                            setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R
                                    .string.repeating_current_song ) );
                            break;

                        case ONE_TRACK:
                            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R
                                    .string.repeating_all_songs ) );
                            break;

                        case ALL_TRACKS:
                            setRepeatMode( Playlist.RepeatMode.OFF, getString( R
                                    .string.repeat_is_off ) );
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Inflates the music controls, wires the buttons, restores saved dialog and flag state, then
     * decides where the playlist comes from. If the playlist manager is already loading, the
     * screen waits for its broadcasts. An expandable list is loaded from its saved file. Otherwise
     * the list is built at once from the resource arrays.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio219976_activity_title );

        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // With the inflated id set to -1 (View.NO_ID), the inflated root keeps the id given in
            // its own layout.
            stub.setInflatedId( -1 );
            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( indicatorShuffle != null )
        {
            indicatorShuffle.setOnClickListener( this );
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( indicatorRepeat != null )
        {
            indicatorRepeat.setOnClickListener( this );
        }

        playlistView = (RecyclerView) findViewById( R.id.recycler );
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size.
        playlistView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        playlistView.setLayoutManager( layoutManager );

        if ( themeColor == -1 )
        {
            themeColor = ThemeUtils.resolve( this );
        }

        boolean gettingTrackInfo;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // The key must be spelled exactly as in onSaveInstanceState for the value to come
            // back.
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A dialog that was open or loading before recreation changes the max age passed to
            // the playlist load below.
            gettingTrackInfo = ( pendingTrackItem != null ) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            // setStatusText needs the controls inflated above, which is why the status is restored
            // after the stub.
            if ( statusText != null )
            {
                setStatusText( statusText );
            }

            startProgressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Auto-play after binding is off for every new instance.
        pendingSync = false;

        // only create playlist if the playlist manager isn't already loading one
        if ( !Audio219976_PlaylistManager.isLoading( this ) )
        {
            // isExpandable inspects the track type and file arrays. An expandable list needs a
            // refresh action and a round trip through the manager, while the other kind is built
            // synchronously right here.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio219976_track_types, R.array.Audio219976_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // The max age is one day normally and 0 when a track-info dialog was open or
                // loading before recreation.
                loadPlaylistFile( !showingTrackInfo && !gettingTrackInfo ? ONE_DAY_IN_MILLISECONDS : 0L );
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                // The same name is given to the list built in expandPlaylist.
                builder.name = "Audio219976/playlist_698220_495624_219976";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks( this, R.array.Audio219976_track_files,
                        R.array.Audio219976_track_titles, R.array.Audio219976_track_descriptions,
                        R.array.Audio219976_track_types );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // After recreation these flags came from the saved bundle; on a fresh start they are
            // recomputed from the arrays.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio219976_track_types, R.array.Audio219976_track_files );
                needRefreshAction = playlistExpandable;
            }

            // Restarts the spinner for an expansion still running from before.
            if ( Audio219976_PlaylistManager.isExpanding( this ) )
            {
                startRefreshProgress();
            }
        }

        // While this screen is in front, the hardware volume keys adjust media volume.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies a real
        // colour.
        applyColors( -1 );
    }

    /**
     * Saves the info dialog state, the last failed stream, the status text and the refresh and
     * playlist flags under the keys onCreate reads. The scroll offset is read from the live dialog
     * view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );
        if ( pendingTrackItem != null )
        {
            // Put only while a fetch is pending, so onCreate reads null otherwise.
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }
        savedInstanceState.putString( "LastBad7Html", lastBadHtml );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && ( trackInfoView != null ) )
        {
            View scrollViewView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollViewView != null )
            {
                trackInfoScrollY = scrollViewView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressPending );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Binds the player with a START intent unless it is already bound or a bind is pending, and
     * binds the cache service. Each of the three receivers is registered only if it is not already
     * registered. Finally the seek bar is refreshed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.audio.action.START", null, this,
                    AudioService.class );
            intent.putExtra( "com.valneren.audiobible.holybible.hyby.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, BIND_AUTO_CREATE );
        }
        if ( !cacheBound )
        {
            cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.valneren.audiobible.holybible.hyby.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.valneren.audiobible.holybible.hyby.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.valneren.audiobible.holybible.hyby.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.valneren.audiobible.holybible.hyby.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.valneren.audiobible.holybible.hyby.broadcast.ERROR" );
            // CATEGORY_DEFAULT is added to each filter; a broadcast carrying no categories still
            // matches.
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.valneren.audiobible.holybible.hyby.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                registerReceiver( setRingtoneReceiver, intentFilter );
            }
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                registerReceiver( playlistManagerReceiver, intentFilter );
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving it.
        if ( playlistExpandable && !Audio219976_PlaylistManager.isSaving( this ) )
        {
            savePlaylistFile();
        }

        if ( cacheCleanupTask != null )
        {
            cacheCleanupTask.cancel( true );
            cacheCleanupTask = null;
        }
        if ( cacheBound )
        {
            // Unbinding the cache service is paired with clearing cacheBound, so the next onStart
            // binds again.
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( serviceBound || bindRequested )
        {
            // Unbinding happens once a bind was requested, connected or not. Both flags are reset
            // so the next onStart binds again.
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        // Blinking stops with the screen and the time is left visible; onServiceConnected starts
        // it again after the next onStart rebinds while paused.
        if ( blinker != null )
        {
            blinker.stop();
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setVisibility( View.VISIBLE );
        }

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // null out UI controls
        titleView = null;
        seekBar = null;

        // Also clears startProgressPending, so an expansion still running does not restart the
        // spinner by itself.
        stopRefreshProgress();
    }

    /**
     * Cancels an in-flight track-info fetch and drops the service reference, which stays set
     * through onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Asks the playlist manager to load Audio219976_playlist.json with the given max age; the
     * result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist.
     */
    private void loadPlaylistFile( long maxRefreshMilliseconds )
    {
        Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.action.LOAD", null, this, Audio219976_PlaylistManager.class );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219976_playlist.json" );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshMilliseconds );
        startService( intent );
    }

    /**
     * The list is handed over through the manager's static current playlist before the SAVE
     * intent, because the intent carries only the file name.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.action.SAVE", null, this, Audio219976_PlaylistManager.class );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219976_playlist.json" );
        Audio219976_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Scroll position and playback index are saved every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's
     * player-state name and current index, in this activity's private preferences. Nothing is
     * stored before the layout manager exists.
     */
    private void savePreferences()
    {
        if ( layoutManager != null )
        {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisibleItemPosition == RecyclerView.NO_POSITION )
            {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if ( prefsEd != null )
                {
                    prefsEd.putInt( "listIndex", firstVisibleItemPosition );

                    if ( playlist != null )
                    {
                        prefsEd.putString( "playerState", playlist.playerState.name() );
                        prefsEd.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    prefsEd.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable lists, returning to the screen refreshes the ad and the list. A list the
     * manager had expanded is expanded again, and a saved one is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Audio219976_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylistFile( ONE_DAY_IN_MILLISECONDS );
            }
        }
    }

    /**
     * Looks the seek bar up again and enables it only while the service plays this list. With a
     * prepared track it sets the maximum to the duration, shows position and total time, and
     * starts progressUpdater if playing. A new change listener forwards user drags, and the
     * play/pause buttons are updated.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( ( audioService != null ) && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );
                if ( audioService.isPrepared() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    if ( titleView == null )
                    {
                        setStatusText( audioService.getNowPlayingText() );
                    }
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known, which shows 0:00 and
                    // progress 0.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    int duration = audioService.getDuration();
                    // A -1 duration shows 0:00 as the total time, while the maximum was already
                    // set from the same value above.
                    if ( duration != -1 )
                    {
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        setTotalTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean
                            fromUser )
                    {
                        // Only user drags seek; the updater's setProgress calls report fromUser
                        // false and never loop back into seekTo.
                        if ( fromUser && ( audioService != null ) )
                        {
                            if ( isPlayingCurrentPlaylist() )
                            {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * Builds the info dialog around a freshly inflated view kept in trackInfoView, and an
     * indeterminate progress dialog whose cancel aborts the running fetch. Both dismissal
     * listeners of the info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog( final int id )
    {
        Dialog dialog;
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.c.a( this ).a().a( trackInfoView ).a( new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        showingTrackInfo = false;
                    }
                } ).a( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( final DialogInterface dialog )
                    {
                        showingTrackInfo = false;
                    }
                } ).b();
                break;
            }

            case DIALOG_PROGRESS:
            {
                final ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( final DialogInterface dialog )
                    {
                        // Cancel cleans up only while a fetch is running; removeDialog discards
                        // the dialog, so the next showDialog creates it anew.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( DIALOG_PROGRESS );
                        }
                    }
                } );
                break;
            }

            default:
            {
                dialog = super.onCreateDialog( id );
                break;
            }

        }

        return dialog;
    }

    /**
     * For the info dialog, each section is filled from the trackInfo fields, and the heading, line
     * and text of any empty section are hidden. For the progress dialog, the fetch for
     * pendingTrackItem starts here, using a task chosen by item kind, and each task reports to
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog( final int id, final Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo && ( trackInfoView != null ) )
            {
                TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null )
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    if ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) )
                    {
                        titleText.setText( trackInfoTitle );
                    }
                    else
                    {
                        titleText.setText( getString( R.string.track_has_no_title ) );
                    }
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if ( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.GONE );
                    }
                    if ( artistText != null )
                    {
                        artistText.setVisibility( View.GONE );
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if ( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.GONE );
                    }
                    if ( albumText != null )
                    {
                        albumText.setVisibility( View.GONE );
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if ( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.GONE );
                    }
                    if ( yearText != null )
                    {
                        yearText.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionText != null )
                    {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );

                        // The saved scroll offset is restored only in this description branch.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            // restore the saved scroll position once laid out
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if ( descriptionText != null )
                    {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == DIALOG_PROGRESS )
        {
            // The progress dialog is prepared each time it shows, including after recreation when
            // pendingTrackItem comes from the saved bundle, so an interrupted fetch starts again
            // here.
            final AudioItem trackAudioItem = pendingTrackItem;
            if ( trackAudioItem != null )
            {
                if ( trackAudioItem.type.isLiveStream() )
                {
                    // A stream whose metadata last came back empty skips the network and shows the
                    // dialog with empty metadata.
                    if ( isNewHtml( trackAudioItem.uri ) )
                    {
                        pendingTrackItem = trackAudioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo( TrackMetadata metadata )
                            {
                                showTrackInfo( trackAudioItem, metadata );
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask( listener );
                        trackInfoTask = metadataTask;
                        metadataTask.execute( trackAudioItem.uri );
                    }
                    else
                    {
                        showTrackInfo( trackAudioItem, TrackMetadata.empty() );
                    }
                }
                else
                {
                    pendingTrackItem = trackAudioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo( TrackMetadata metadata )
                        {
                            showTrackInfo( trackAudioItem, metadata );
                        }
                    };
                    // Items stored as assets are opened through the asset manager; other items
                    // pass their URI to FileTrackInfoTask.
                    if ( trackAudioItem.isAsset() )
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask( listener );
                        trackInfoTask = assetTask;
                        try
                        {
                            String filePath = trackAudioItem.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // The folder and file are joined when the playlist folder is
                            // non-empty, e.g. folder "audio" and file "a.mp3" give "audio/a.mp3";
                            // otherwise the URI is used alone.
                            String filePathFull = ( ( folderPath != null ) && !"".equals( folderPath ) ) ? folderPath + "/" + filePath : filePath;
                            assetTask.execute( getAssets().openFd( filePathFull ) );
                        }
                        catch ( IOException e )
                        {
                            // openFd throws IOException for a missing or compressed asset; the
                            // dialog is then shown with empty metadata, posted so it runs after
                            // this method returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            Handler handler = this.handler;
                            if ( handler != null )
                            {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo( trackAudioItem, TrackMetadata.empty() );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask( listener );
                        trackInfoTask = fileTask;
                        fileTask.execute( trackAudioItem.uri );
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on a later turn of the main loop.
                Handler handler = this.handler;
                if ( handler != null )
                {
                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog( DIALOG_PROGRESS );
                        }
                    } );
                }
            }
        }
    }

    /**
     * Resumes a sound request after the write-settings screen. For code 50 with access now
     * granted, setSoundWithPermission runs again with the saved values; without access the values
     * are cleared.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if ( ( pendingSoundType != -1 ) && ( pendingTrackIndex != -1 ) )
                {
                    setSoundWithPermission( pendingSoundType, pendingTrackIndex );
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Completes a storage-permission request with the row saved in pendingTrackIndex; a denial or
     * empty results do nothing. The pending values are cleared in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions, int[] grantResults )
    {
        // If request is cancelled, the result arrays are empty.
        switch ( requestCode )
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setItemAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setItemAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM:
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setItemAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            }

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int textColor )
    {
        // A background of -1 leaves the controls' background unchanged; the text colour always
        // goes through applyColors, where -1 again means the toolbar theme colour.
        if ( backgroundColor != -1 )
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
            if ( controlsLayout != null )
            {
                controlsLayout.setBackgroundColor( controlsBackgroundColor );
            }
        }
        applyColors( textColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * One hour is 1000 * 60 * 60 = 3,600,000 ms, and a day is 24 of those, 86,400,000 ms, used as
     * the usual playlist max age.
     */
    private final static long ONE_HOUR_IN_MILLISECONDS = (1000 * 60 * 60);
    private final static long ONE_DAY_IN_MILLISECONDS = (ONE_HOUR_IN_MILLISECONDS * 24);

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio219976_activity_title );
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in startProgressPending,
     * which onCreateOptionsMenu and the saved state pick up later.
     */
    void startRefreshProgress()
    {
        if ( refreshItem != null )
        {
            android.support.v4.view.g.b( refreshItem );
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a stop that arrives before the menu exists also cancels a
     * deferred start.
     */
    void stopRefreshProgress()
    {
        if ( refreshItem != null )
        {
            android.support.v4.view.g.a( refreshItem );
        }
        startProgressPending = false;
    }

    /**
     * Seeds the manager's static current playlist with a list of the same name and the persisted
     * modes, with no tracks added here. It then sends EXPAND with the track array resource ids and
     * the file name, asking the manager to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.valneren.audiobible.holybible.hyby.Audio219976.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219976_PlaylistManager.class );
        // set the playlist the manager expands
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Audio219976/playlist_698220_495624_219976";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio219976_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219976_track_files );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219976_track_titles );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Audio219976_track_descriptions );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219976_track_types );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", "Audio219976_playlist.json" );
        intent.putExtra( "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        startRefreshProgress();
    }

}
