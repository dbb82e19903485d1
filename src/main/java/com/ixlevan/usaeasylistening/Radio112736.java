package com.ixlevan.usaeasylistening;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/** Radio activity that lists the stations and controls their playback. */
public class Radio112736 extends AndromoActivity 
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{ 

    private static boolean firstLaunch = true;

    /**
     * Starts at -1, which onCreate treats as unset and replaces with StationNames.getDefaultId;
     * the value is then passed to StationNames.getName to build the station-name fallback text
     * when sharing.
     */
    int accentColor = -1;
    
    /**
     * Sets the track to playback.
     *
     * @param newIndex Index into playlist to set.
     */
    @Override
    public final void onItemClick( int newIndex )
    {
        // Negative positions, such as -1 for no row, are ignored, so the selection does not move
        // and the service is not contacted.
        if (newIndex < 0)
            return;
            
        // playTrack moves the playlist's current index and, when the adapter has an item at that
        // position and the service is bound, sends the play intent.
        playTrack(newIndex);
        
        // track analytics event
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Describes request type when requesting permission from the user. */ 
    private int pendingRequestType = -1;
    
    /** Describes the track index when requesting permission from the user. */
    private int pendingTrackIndex = -1;
    
    /** Type of player to use. */
    private PlayerType streamType = PlayerType.STREAM;
    
    /** Dialog that shows the track info. */
    private static final int DIALOG_TRACK_INFO = 2;
    
    /** Progress dialog shown while the track info is fetched. */
    private static final int DIALOG_LOADING_URI = 3;
    
    /** Request code for the write settings screen. */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /** Status text shown in lieu of the track title. */
    private String statusText;
    
    /** Updates the cache state of the playlist's tracks. */
    private CacheStateTask cacheTask;
    
    /** View shown in the track info dialog. */
    private View trackInfoView;
    
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState stores it and onCreate
     * restores it so onPrepareDialog can scroll back after rotation, while showTrackInfo resets it
     * to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog: fillTrackInfo sets them, onPrepareDialog reads them, and
     * all of them survive recreation through the saved instance state. A null or empty value hides
     * the matching row, except the title, which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /** Item whose track info is being fetched. */
    AudioItem pendingItem;
    
    /** Task fetching the track info. */
    TrackInfoTask pendingTask;
    
    /**
     * URI of the last live stream whose stats lookup returned ListenerStats.empty(); hasNewHtml
     * compares against it so that same stream opens its info dialog with empty stats instead of
     * querying again. Being volatile, a write to it is seen by every thread that reads it
     * afterwards.
     */
    volatile String lastBadHtml;
    
    /** True while the track info dialog is showing. */
    boolean showingTrackInfo;
    
    /**
     * Playlist shown in the list. With an expandable playlist it stays null until the manager's
     * loaded or expanded broadcast arrives, which is why so many paths check it; it is also
     * swapped for the service's own object when the service holds the same playlist.
     */
    private Playlist playlist;
    
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of queuing another toast.
     */
    private Toast toast = null;
    
    /** Color of the playback controls. */
    private int controlColor = -536870913;
    /**
     * Derived from controlColor by applyToolbarTheme through ThemeUtils.getSecondaryColor when the
     * toolbar theme exists; otherwise it equals controlColor.
     */
    private int secondaryControlColor = -536870913;
    
    /**
     * Created while the activity is constructed on the UI thread, so posted runnables run there;
     * it moves dialog calls out of task callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    
    /**
     * Updates the user interface when connected to the audio service.
     *
     * @see #onStart
     * @see #onStop
     * @see #playbackConnection
     */
    private void updatePlaybackUi()
    {
        // Bail if we're not connected to the service or if we're not checked
        // into the same playlist.
        if( audioService == null || isPlayingThisPlaylist() == false )
            return;
            
        // Update the current time and loading progress.
        int currentPosition = -1;
        // Without a track the time reads 0:00; with one, the title, the time and the one-second
        // ticker are refreshed.
        if( audioService.hasTrack() )
        {
            // The title is only pulled from the service when no title view is cached; onStop and
            // playTrack set trackTitleView to null to force this refresh on the next call.
            if( trackTitleView == null )
            {
                setTrackTitle( audioService.getNowPlayingText() );
            }
        
            // getPosition returns -1 when no position is known, which is shown as 0:00 below
            // instead of a formatted time.
            currentPosition = audioService.getPosition();
                      
            // Set the current time.
            if( currentPosition != -1)
                setTimeText( TimeFormatter.format(currentPosition ) );
            else
                setTimeText( "0:00" );
            
            // The progressUpdater ticker only starts while playing; once running it reschedules
            // itself every 1000 ms and stops when isPlaying turns false.
            if( audioService.isPlaying() )
            {
                // currentTimeView is set by setTimeText, which ran just above, so it is null here
                // only when the layout has no time_current view.
                if( currentTimeView != null )
                {
                    currentTimeView.postDelayed( progressUpdater, 1000 );
                }
            }
        }
        else
        {
            setTimeText( "0:00" );
        }

        // Update the Play and Stop buttons.
        updatePlayPauseButtons( audioService.isPlaying() );
    }

    /**
     * Converts a sound type to a string resource.
     *
     * @param rtype The type of sound (RingtoneManager.TYPE_xxx).
     */
    private String getSoundTypeName( int rtype )
    {
        int textResource;
        
        // Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their string
        // resources; any other value throws IllegalArgumentException before any string is looked
        // up.
        switch( rtype )
        {
            default:
                throw new IllegalArgumentException( "Invalid type: " + rtype );            
            case RingtoneManager.TYPE_RINGTONE:
                textResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResource = R.string.alarm_sound;
                break;
       }
       
       return getString( textResource );
    }
    
    /** True if this service is allowed to set ringtones. */
    private boolean allowRingtone = false;
    
    /** True if this service is allowed to set notification sounds. */
    private boolean allowNotificationSound = false;
    
    /** True if this service is allowed to set alarm sounds. */
    private boolean allowAlarmSound = false;
    
    /** True to allow shared tracks. */
    private boolean allowShare = true;
    
    /** Show the share action item in the action bar. */
    private boolean showShareAction = true;
    
    /**
     * Runs a context menu selection.
     *
     * @param item Menu item that was selected.
     *
     * @return True to consume the click here, false to allow parent processing.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id carries the playlist position of the row the menu was opened for, as set in
        // onCreateItemContextMenu, and the group id selects the action.
        int id = item.getItemId();
        Intent intent = null;
        
        // An id of -1 carries no track position, so the item goes to the parent's handling
        // unchanged.
        if( id == -1 )
        {
            return super.onContextItemSelected( item );
        }
        
        int groupId = item.getGroupId();
        switch( groupId )
        {
            // Groups 1 to 3 set a system sound; the group number also serves as the pending
            // request type and as the permission request code, so onRequestPermissionsResult maps
            // 1, 2 and 3 back to ringtone, notification and alarm.
            case 1:  /* set ringtone */
                if( allowRingtone == true )
                {
                    // Without the system write-settings grant the user is sent to the settings
                    // screen first; onActivityResult then resumes with
                    // requestSoundPermissionAndSet using the stored type and index.
                    if( canWriteSettings() )
                        requestSoundPermissionAndSet( 1, id );
                    else
                        requestWriteSettingsPermission( 1, id );
                    return true;
                }
                // When this sound type is not allowed, the break leads to the final return true,
                // so the click is still consumed.
                break;
            case 2:  /* set notification sound */
                if( allowNotificationSound == true )
                {
                    if( canWriteSettings() )
                        requestSoundPermissionAndSet( 2, id );
                    else
                        requestWriteSettingsPermission( 2, id );
                    return true;
                }
                break;
            case 3:  /* set alarm sound */
                if( allowAlarmSound == true )
                {
                    if( canWriteSettings() )
                        requestSoundPermissionAndSet( 3, id );
                    else
                        requestWriteSettingsPermission( 3, id );
                    return true;
                }
                break;
            // Sharing sends a text/plain ACTION_SEND intent built by describeTrack; with
            // allowShare false the break leads to the final return true.
            case 4:  /* share track */
                if( allowShare == false )
                    break;
                    
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    
                    if( audioItem != null )
                    {
                        // intent to share the currently selected track
                        String text = describeTrack( audioItem );
                        // describeTrack returns an empty string for a null item or one with
                        // neither title nor URI; the station name then takes its place in the
                        // listening_to text.
                        if( text.length() == 0 )
                            text = getString( R.string.listening_to, StationNames.getName(this,accentColor) );
                        
                        intent = new Intent( Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra( Intent.EXTRA_TEXT, text );
                    }
                    else
                    {
                        Toast.makeText(this,R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                
                // intent stays null when the playlist or item was missing, in which case an error
                // toast was shown and the break ends at the final return true.
                if( intent != null )
                {
                    startActivity( intent );
                    return true;
                }
                break;
            case 6:  /* show track info */
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    if( audioItem != null )
                    {
                        if( audioItem.type.isLiveStream() == true )
                        {
                            // pendingItem is read by onPrepareDialog for the loading dialog, which
                            // starts a stream stats lookup or a tag lookup depending on the item
                            // type.
                            pendingItem = audioItem;
                            showDialog( DIALOG_LOADING_URI );
                        }
                        else
                        {
                            pendingItem = audioItem;
                            showDialog( DIALOG_LOADING_URI );
                        }
                    }
                }
                    
                // Returns true even without a playlist or item, so the click is consumed with no
                // feedback.
                return true;
            // Play after download: a PendingIntent aimed at AudioService is handed to the cache
            // download so playback can start once the file is cached.
            case 11: /* play now after download */
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    
                    // Only downloadable, non-live items qualify; any other item falls through to
                    // return true with nothing started.
                    if( audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false )
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next, one here
                        // for the play intent and one below for the nested load intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        
                        // intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent( "com.ixlevan.usaeasylistening.audio.action.PLAY",
                            null, this, AudioService.class );
                        // The track index is the playlist position from the menu item id; player
                        // type 3 is the same value this activity sets on every play request.
                        playIntent.putExtra( "com.ixlevan.usaeasylistening.extra.TRACK_INDEX", id );
                        playIntent.putExtra( "com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3 );
                        if( currentPlaylist != null )
                            playIntent.putExtra( "com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id );
                        playIntent.putExtra( "com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio112736_PlaylistManager.getPrefix() );
                        if( title != null && !title.isEmpty() )
                            playIntent.putExtra( "com.ixlevan.usaeasylistening.extra.TITLE", title );
                        // The nested PendingIntent wraps a playlist manager load of
                        // Radio112736_playlist.json and travels inside the play intent as an
                        // extra.
                        Intent loadIntent = Radio112736_PlaylistManager.createLoadIntent( this,
                            "Radio112736_playlist.json" );
                        playIntent.putExtra( "com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
                        
                        // With flags 0, getService returns an existing matching PendingIntent
                        // unchanged, which the fresh request code keeps from happening here.
                        PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                        if( playPendingIntent != null )
                        {
                            // With the cache service bound, download is called directly; otherwise
                            // the same request goes to AudioCacheService as a DOWNLOAD intent with
                            // AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT.
                            if( cacheService != null )
                            {
                                cacheService.download( audioItem.uri, false, true, playPendingIntent );
                            }
                            else
                            {
                                intent = new Intent( "com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.ixlevan.usaeasylistening.extra.AUTOPLAY", true );
                                intent.putExtra( "com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", playPendingIntent );
                                startService( intent );
                            }
                        }
                        else
                        {
                            // A null PendingIntent shows an error toast and returns before the
                            // analytics calls.
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG ).show();
                            return true;
                        }
                            
                        // track analytics event
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                    
                return true;
            // Download only, under the same item rules as group 11; without the bound cache
            // service a DOWNLOAD intent with AUTOPLAY false is started instead.
            case 12: /* download */
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    if( audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false )
                    {
                        if( cacheService != null )
                        {
                            cacheService.downloadFile( audioItem.uri );
                        }
                        else
                        {
                            intent = new Intent( "com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.ixlevan.usaeasylistening.extra.AUTOPLAY", false );                                
                            startService( intent );
                        }
                    }
                }
                    
                return true;
            // Cancelling needs the bound cache service; without it nothing happens and the click
            // is still consumed.
            case 13: /* cancel download */
                if( playlist != null && cacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    if( audioItem != null )
                    {
                        cacheService.cancelDownload( audioItem.uri );
                    }
                }
                
                return true;
            // Groups 14 and 15 both play the track at the row's position.
            case 14: /* play now */
            case 15:
                playTrack( id );
                
                // track analytics event
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Deleting from the cache uses the bound service or, when unbound, a DELETE intent to
            // AudioCacheService; with no playlist or item it breaks to the final return true.
            case 19: /* delete from cache */
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    if( audioItem != null )
                    {
                        if( cacheService != null )
                        {
                            cacheService.deleteFromCache( audioItem.uri );
                            return true;
                        }
                        else
                        {
                            intent = new Intent( "com.ixlevan.usaeasylistening.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class );
                            intent.putExtra( "com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                            return true;
                        }
                    }
                }
                break;
            // Pause, stop and reset only act when the service holds this same playlist and the row
            // is its current index; otherwise they break and return true.
            case 16:  /* pause */
                if( audioService != null && playlist != null )
                {
                    if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) )
                    {
                        // Auto play is turned off on the service before the pause intent is sent,
                        // so the pause is not followed by an automatic restart from this
                        // activity's request.
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        intent = new Intent( audioService.getPauseAction(), 
                            null, this, audioService.getClass() );
                        startService( intent );
                        return true;
                    }
                }
                
                break;
            case 17:  /* stop */
                if( audioService != null && playlist != null )
                {
                    if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        intent = new Intent( audioService.getStopAction(), 
                            null, this, audioService.getClass() );
                        startService( intent );
                        return true;
                    }
                }
                
                break;
            case 18: /* stop and reset */
                if( audioService != null && playlist != null )
                {
                    // When the row is the playing track, playback stops and its saved progress is
                    // set to 0; for any other row only the progress is reset, which needs the
                    // cache service.
                    boolean update = false;
                    if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        
                        // stop playing the audio
                        audioService.stopPlayback();
                        
                        if( cacheService != null )
                            cacheService.setItemProgress( playlist.getUri(id), 0 );
                        
                        update = true;
                    }
                    else
                    {
                        if( cacheService != null )
                        {
                            cacheService.setItemProgress( playlist.getUri(id), 0 );
                            update = true;
                        }
                    }
                    
                    // The list is redrawn so the reset progress shows; notifyDataSetChanged
                    // rebinds every visible row.
                    if( update == true )
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                
                break;
            // Unknown groups go to the parent handler, while every known group ends by returning
            // true.
            default:
                return super.onContextItemSelected( item );
        }
        
        return true;
    }

    /**
     * Creates the activity.
     *
     * @param savedInstanceState Previously saved instance state, or null.
     *
     * @see #onStart
     * @see #onResume
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // fetch the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance( this );
 
        // set the text for the title 
        setToolbarTitle( R.string.Radio112736_activity_title );
      
        // The music_controls view stub is a layout that contains the widgets
        // for that player (play/rewind/progressbar/etc). We need it to resolve
        // to the radio controls.
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        // The stub is inflated with radio_controls; setInflatedId(View.NO_ID) leaves the inflated
        // root with the id given in that layout.
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.radio_controls );
            stub.setInflatedId( View.NO_ID );
            View viewControls = stub.inflate();
            if( viewControls == null )
                stub.setVisibility( View.GONE );
        }
        
        // Main controls.
        if( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        // The play, pause and stop buttons share this activity's onClick, which dispatches on the
        // view id.
        if( playButton != null )
            playButton.setOnClickListener( this );
        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if( pauseButton != null )
            pauseButton.setOnClickListener( this );
        if( stopButton == null )
            stopButton = (ImageButton)findViewById( R.id.stop );
        if( stopButton != null )
            stopButton.setOnClickListener( this );
            
        // fetch and set up the recycler view
        trackList = (RecyclerView)findViewById( R.id.recycler );
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full layout on each update.
        trackList.setHasFixedSize( true );
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager( this );
        trackList.setLayoutManager( layoutManager );
            
        // -1 marks accentColor as not yet chosen.
        if( accentColor == -1 )
            accentColor = StationNames.getDefaultId( this );

        // restore the saved state
        boolean showTrackInfo = false;
        // A saved state means recreation, such as after rotation: track info, status text, refresh
        // progress flags and the expandable flag come back under the same keys onSaveInstanceState
        // writes.
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            
            // A saved pendingItem means a lookup was running when the state was saved;
            // showTrackInfo is then set so the playlist load below uses maxAge 0.
            pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if( pendingItem != null )
            {
                // the track info was being fetched
                showTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            
            statusText = savedInstanceState.getString( "StatusText" );
            // A saved status text is put back in the title view at once, before the service
            // reports anything.
            if( statusText != null )
                setTrackTitle( statusText );
                
            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        
        // fetch the auto play flag
        Intent intent = getIntent();
        boolean auto_play = false;
        if( intent != null )
        {
            // AutoPlayTrack is only read on a fresh start, never on recreation, so a rotation does
            // not restart the chosen track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
            auto_play = intent.getBooleanExtra( "fromNotification", false );
        }
        
        // First-track auto play is pending only on a fresh start that did not come from a
        // notification; a notification launch or a recreation leaves the current playback as it
        // is.
        autoPlayPending = (savedInstanceState == null && auto_play == false);
        
        // Create playlists if we've never seen them before.
        if( Radio112736_PlaylistManager.isLoading(this) == false )
        {
            // An expandable playlist is loaded through the playlist manager service and arrives
            // later by broadcast; a fixed one is built here from the resource arrays and shown at
            // once.
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio112736_track_types, R.array.Radio112736_track_files );
            if( playlistExpandable == true )
            {
                needRefreshAction = true;
                long maxAge = MAX_PLAYLIST_CACHE_TIME;
                // maxAge 0 is passed when the track info dialog was showing or being fetched;
                // otherwise MAX_PLAYLIST_CACHE_TIME is passed as the maximum age in milliseconds.
                if( showingTrackInfo || showTrackInfo )
                    maxAge = 0;
                     
                loadPlaylist( maxAge );
            }
            else
            {
                // expand the playlist up front
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path is set in expandPlaylist, so both ways of building this station's
                // playlist start from the same location.
                expander.path = "Radio112736/radio_playlist_485542_504518_112736";
                Playlist.PlaylistExpander trackExpander = expander.addTracks( this, R.array.Radio112736_track_files,
                    R.array.Radio112736_track_titles, R.array.Radio112736_track_descriptions,
                    R.array.Radio112736_track_types );
                // Repeat mode starts OFF here while shuffle comes from the saved preference
                // through getPlaylistMode.
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                // refreshTrackList attaches the adapter, restores the scroll position and runs
                // auto play if the service is already bound; otherwise onServiceConnected handles
                // auto play later.
                refreshTrackList();
            }
        }
        else
        {
            // While the manager is already loading, its broadcast will deliver the playlist; on a
            // fresh start the expandable flag is computed here, and on recreation it came from the
            // bundle.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Radio112736_track_types, R.array.Radio112736_track_files );
                needRefreshAction = playlistExpandable;
            }
            
            // show progress indication for refresh state
            if( Radio112736_PlaylistManager.isExpanding(this) == true )
                showRefreshProgress();
        }

        // Allow the user to adjust volume using up/down hard keys.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
 
        // Create content ads
        AdManager.loadBanner( this, (LinearLayout)findViewById(R.id.contentAdLayout) );
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null )
            displayRotation = display.getRotation();
            
        // -1 makes applyToolbarTheme take the control color from the toolbar theme's text color.
        applyToolbarTheme( -1 );
    }

    /**
     * Creates a dialog on demand.
     *
     * @param id ID of the dialog to create.
     *
     * @return The dialog to show or null to prevent showing.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        switch( id )
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView( trackInfoView )
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                    {
                        /**
                         * Called when a dialog button is clicked.
                         *
                         * @param dialog That dialog that received the click.
                         * @param ix ID of the dialog button that was clicked.
                         */
                        @Override
                        public void onClick( DialogInterface dialog, int ix )
                        {
                            // Clearing the flag makes onPrepareDialog skip filling the view and is
                            // the value onSaveInstanceState stores next.
                            showingTrackInfo = false;
                        }
                      
                    })
                    .setOnCancelListener( new android.content.DialogInterface.OnCancelListener()
                    {
                        /**
                         * Called when a dialog is canceled.
                         *
                         * @param dialog That dialog that was canceled.
                         */
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                      
                    })
                    .create();
            
                break;
            }
            
            // Indeterminate progress dialog shown while pendingTask fetches the info;
            // onPrepareDialog is what starts that task.
            case DIALOG_LOADING_URI:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage( getString(R.string.getting_track_info) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    /**
                      * Called when a dialog is canceled.
                      *
                      * @param dialog That dialog that was canceled.
                      */
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling stops the running task and clears pendingItem so the info
                        // dialog does not open; removeDialog discards this instance so a fresh one
                        // is created next time. With no task running, cancelling changes nothing
                        // here.
                        if( pendingTask != null )
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog( DIALOG_LOADING_URI );
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * Prepares the activity options menu.
     *
     * @param menu The options menu in its current state.
     *
     * @return True to display the menu, false to prevent showing it.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );
        
        // The share item is forced into the action bar with an icon when showShareAction is true,
        // and removed otherwise.
        if( showShareAction )
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( shareItem != null )
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
            
        // The refresh item is kept only for expandable playlists; a progress request that arrived
        // before the menu existed, recorded in startProgressWhenReady, is shown now.
        if( needRefreshAction )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if( startProgressWhenReady )
                showRefreshProgress();
        }
        else
        {
            // With refreshItem null, showRefreshProgress only records a request instead of
            // expanding an item.
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }
    
    /** Called when the activity is being destroyed. */
    @Override
    protected void onDestroy()
    {
        // A running info lookup is cancelled with interruption allowed and the service reference
        // dropped; unbinding itself happens in onStop.
        if( pendingTask != null )
        {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        
        pendingItem = null;
        audioService = null;
            
        super.onDestroy();
    }

    /** True while the activity is retaining its instance for a configuration change. */
    private boolean retainingConfig;
    
    /**
     * Called in response to a selected options menu item.
     *
     * @param item Menu item that was selected.
     *
     * @return True if the event was consumed here, false to pass it along.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        Intent intent;
        // action_taken decides whether the item is consumed here or passed to the parent; the
        // shuffle items set it false, so they reach the parent after the mode is changed.
        boolean action_taken = true;
        String message;
        Playlist.RepeatMode new_repeat_mode;
        Playlist.ShuffleMode new_shuffle_mode;
        
        switch( item.getItemId() )
        {
            case R.id.share:
                // intent to share the currently selected track
                message = "";
                // While the service has a track, the message is the now-playing text, unless it
                // equals the no_track string, followed by the URI of a remote item; otherwise the
                // selected playlist track is described.
                if( audioService != null && audioService.hasTrack() )
                {
                    String s = audioService.getNowPlayingText();
                    if( s != null && s.length() > 0 )
                    {
                        // make sure it's not the "No Track" message
                        if( s.equals(getString(R.string.no_track)) == false )
                            message = getString( R.string.listening_to, s );
                    }
                    
                    AudioItem audioItem = audioService.getCurrentItem();
                    if( audioItem != null && audioItem.isRemote() == true )
                    {
                        if( message.length() > 0 )
                            message = message + " ";
                        message = message + audioItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // no audio playing, use currently selected track
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeTrack( audioItem );
                }
                
                // use the station title if we couldn't get anything from above
                if( message.length() == 0 )
                    message = getString( R.string.listening_to, StationNames.getName(this,accentColor) );
                
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, message );
                startActivity( intent );
                break;
                
            // Only shows the no_current_track message; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;
                
            case R.id.shuffle_mode_on:
                new_shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode( new_shuffle_mode, null );
                action_taken = false;
                break;
            case R.id.shuffle_mode_off:
                new_shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode( new_shuffle_mode, null );
                action_taken = false;
                break;
                
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they are passed to the parent.
                if( playlist != null )
                {
                    new_repeat_mode = Playlist.RepeatMode.OFF;
                    setRepeatMode( new_repeat_mode, null);
                }
                else
                {
                    action_taken = false;
                }
                
                break;
            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    new_repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( new_repeat_mode, null);
                }
                else
                {
                    action_taken = false;
                }
                
                break;
            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    new_repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( new_repeat_mode, null );
                }
                else
                {
                    action_taken = false;
                }
                
                break;
                
            // Stop only needs the service and is sent as its stop action to the service class.
            case R.id.stop:
                if( audioService != null )
                {
                    intent = new Intent(audioService.getStopAction(), 
                        null, this, audioService.getClass());
                    startService( intent );
                }
                
                break;
                     
            case R.id.refresh:
                // The list position and playback state are saved before the refresh request is
                // sent.
                savePlaybackState();
                
                // expandPlaylist starts the manager's EXPAND action and shows refresh progress
                // until PLAYLIST_EXPANDED or an expanding error arrives.
                expandPlaylist();
                
                // track analytics event
                getEventName();
                getActivityTitleForAnalytics();
                
                break;
                
            default:
                action_taken = false;
                break;
        }

        if( action_taken )
            return true;

        return super.onOptionsItemSelected( item );
    }

    /** Called when the activity is paused. */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // save the playback state
        savePlaybackState();
        
        // Cleared on each pause; only onRetainCustomNonConfigurationInstance sets it back to true.
        retainingConfig = false;
    }
    
    /**
     * Called immediately before the dialog is shown.
     *
     * @param id ID of the dialog about to be shown.
     * @param dialog Dialog instance.
     */
     @Override
     protected void onPrepareDialog( int id, Dialog dialog )
     {
         super.onPrepareDialog( id, dialog );
         
         // Fills the info dialog from the trackInfo fields each time it is shown; each optional
         // row's heading, divider and text are shown together when its text is non-empty and
         // hidden with GONE otherwise.
         if( id == DIALOG_TRACK_INFO )
         {
            // Bail if we want to make sure we're not showing.
            if( showingTrackInfo == false || trackInfoView == null )
                return;
            
            // set the title
            TextView text = (TextView)trackInfoView.findViewById( R.id.title_text );
            if( text != null )
            {
                String s = trackInfoTitle;
                // A null or empty title shows the track_has_no_title string instead of a blank
                // line.
                if( s == null || s.length() == 0 )
                {
                    s = getString( R.string.track_has_no_title );
                }
                
                text.setText( s );
            }
            
            View header_view = trackInfoView.findViewById( R.id.artist_heading );
            View line_view = trackInfoView.findViewById( R.id.artist_line );
            text = (TextView)trackInfoView.findViewById( R.id.artist_text );
            if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
            {
                if( header_view != null )
                    header_view.setVisibility( View.VISIBLE );
                if( line_view != null )
                    line_view.setVisibility( View.VISIBLE );
                if( text != null )
                {
                    text.setText( trackInfoArtist );
                    text.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if( header_view != null )
                    header_view.setVisibility( View.GONE );
                if( line_view != null )
                    line_view.setVisibility( View.GONE );
                if( text != null )
                    text.setVisibility( View.GONE );
            }
            
            header_view = trackInfoView.findViewById( R.id.album_heading );
            line_view = trackInfoView.findViewById( R.id.album_line );
            text = (TextView)trackInfoView.findViewById( R.id.album_text );
            if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
            {
                if( header_view != null )
                    header_view.setVisibility( View.VISIBLE );
                if( line_view != null )
                    line_view.setVisibility( View.VISIBLE );
                if( text != null )
                {
                    text.setText( trackInfoAlbum );
                    text.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if( header_view != null )
                    header_view.setVisibility( View.GONE );
                if( line_view != null )
                    line_view.setVisibility( View.GONE );
                if( text != null )
                    text.setVisibility( View.GONE );
            }
            
            header_view = trackInfoView.findViewById( R.id.year_heading );
            line_view = trackInfoView.findViewById( R.id.year_line );
            text = (TextView)trackInfoView.findViewById( R.id.year_text );
            if( trackInfoYear != null && trackInfoYear.length() > 0 )
            {
                if( header_view != null )
                    header_view.setVisibility( View.VISIBLE );
                if( line_view != null )
                    line_view.setVisibility( View.VISIBLE );
                if( text != null )
                {
                    text.setText( trackInfoYear );
                    text.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if( header_view != null )
                    header_view.setVisibility( View.GONE );
                if( line_view != null )
                    line_view.setVisibility( View.GONE );
                if( text != null )
                    text.setVisibility( View.GONE );
            }
            
            // trackInfoShoutcast holds the status and listener lines that fillTrackInfo builds
            // from stream stats, or an empty string without stats.
            header_view = trackInfoView.findViewById( R.id.shoutcast_heading );
            line_view = trackInfoView.findViewById( R.id.shoutcast_line );
            text = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
            if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
            {
                if( header_view != null )
                    header_view.setVisibility( View.VISIBLE );
                if( line_view != null )
                    line_view.setVisibility( View.VISIBLE );
                if( text != null )
                {
                    text.setText( trackInfoShoutcast );
                    text.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if( header_view != null )
                    header_view.setVisibility( View.GONE );
                if( line_view != null )
                    line_view.setVisibility( View.GONE );
                if( text != null )
                    text.setVisibility( View.GONE );
            }
            
            header_view = trackInfoView.findViewById( R.id.description_heading );
            line_view = trackInfoView.findViewById( R.id.description_line );
            text = (TextView)trackInfoView.findViewById( R.id.description_text );
            if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
            {
                if( header_view != null )
                    header_view.setVisibility( View.VISIBLE );
                if( line_view != null )
                    line_view.setVisibility( View.VISIBLE );
                if( text != null )
                {
                    text.setText( trackInfoDescription );
                    text.setVisibility( View.VISIBLE );
     
                    // The scroll is posted so it runs after the pending layout of the new text;
                    // this restores the offset saved across recreation, or 0 for a new dialog.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                    if( scrollView != null )
                    {
                        scrollView.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo( 0, trackInfoScrollY );
                            }
                        });
                    }
                }
            }
            else
            {
                if( header_view != null )
                    header_view.setVisibility( View.GONE );
                if( line_view != null )
                    line_view.setVisibility( View.GONE );
                if( text != null )
                    text.setVisibility( View.GONE );
            }
        }
        else if( id == DIALOG_LOADING_URI )
        {
            // The loading dialog starts the lookup for pendingItem; with no item, removeDialog is
            // posted so the dialog closes right after it appears.
            final AudioItem item = pendingItem;
            if( item != null )
            {
                if( item.type.isLiveStream() == true )
                {
                    // fetch the stream info from a live stream
                    if( hasNewHtml(item.uri) == true )
                    {
                        // Live streams are queried for listener stats only when their URI differs
                        // from the last one that failed; for example, after a stream returned
                        // empty stats, opening its info again skips the query and shows empty
                        // stats directly.
                        pendingItem = item;
                        ListenerStatsTask.LoadCallback callback = new ListenerStatsTask.LoadCallback()
                        {
                            @Override
                            public void onLoaded( ListenerStats stats )
                            {
                                // An empty result is recognised by comparing with == against
                                // ListenerStats.empty(), and records the stream's URI in
                                // lastBadHtml.
                                if( stats == ListenerStats.empty() )
                                    lastBadHtml = item.uri;
                                showTrackInfo( item, stats );
                            }
                        };
                        
                        // The task is kept in pendingTask so cancelling the dialog or destroying
                        // the activity can cancel it.
                        ListenerStatsTask streamTask = new ListenerStatsTask( callback );
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo( item, ListenerStats.empty());
                    }
                }
                else
                {
                    // fetch the tags from an audio file
                    pendingItem = item;
                    // When the tags arrive the dialog is shown with empty stats, so fillTrackInfo
                    // uses the item's own title and description.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo( TrackInfo info )
                        {
                            ListenerStats stats = ListenerStats.empty();
                            showTrackInfo( item, stats );
                        }
                    };
                    
                    // Assets are opened by path, prefixed with the playlist folder when it is set
                    // and non-empty; for example, folder "a" and uri "b.mp3" give "a/b.mp3".
                    if( item.isAsset() == true )
                    {
                        AssetInfoTask assetTask = new AssetInfoTask( callback );
                        pendingTask = assetTask;
                        
                        try
                        {
                            String filename;
                            if( playlist != null && playlist.folder != null && "".equals(playlist.folder) == false )
                                filename = playlist.folder + "/" + item.uri;
                            else
                                filename = item.uri;
                            
                            AssetFileDescriptor afd = getAssets().openFd( filename );
                            assetTask.execute( new AssetFileDescriptor[] { afd } );
                        }
                        catch( IOException e )
                        {
                            // When the asset cannot be opened the task never runs, so the task
                            // fields are cleared and the dialog is posted with the item's own
                            // fields, outside of onPrepareDialog.
                            e.printStackTrace();
                            
                            pendingTask = null;
                            pendingItem = null;
                            
                            // we couldn't open the file so just show the filename only
                            if( handler != null )
                            {
                                handler.post(new Runnable()
                                {
                                    /** Does the work of the task on the UI thread. */
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo( item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other files are read by URI in a StreamInfoTask, kept in pendingTask
                        // like the others.
                        StreamInfoTask tagsTask = new StreamInfoTask( callback );
                        pendingTask = tagsTask;
                        tagsTask.execute( new String[] { item.uri } );
                    }
                }
            }
            else
            {
                if( handler != null )
                {
                    handler.post( new Runnable()
                    {
                        /** Bails and doesn't show the track info. */
                        @Override
                        public void run()
                        {
                            removeDialog( DIALOG_LOADING_URI );
                        }
                    });
                }
            }
         }
     }
        
    /**
     * Called when the options menu is being shown.
     *
     * @param menu Menu instance.
     *
     * @return True to show the menu.
     */ 
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Called when a permission request is satisfied.
     *
     * @param requestCode Unique ID for the permission request.
     * @param permissions Array of permission name strings.
     * @param grantResults Array of permission grant results that match the permissions parameter.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // The request code is the sound type from the context menu group (1 ringtone, 2
        // notification, 3 alarm); pendingTrackIndex holds the row chosen before the request.
        switch( requestCode )
        {
            case 1:  /* ringtone */
                // An empty grantResults array, which the platform returns when the request was
                // interrupted, is treated as a denial.
                if( grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                
                break;
            case 2: /* notification sound */
                if( grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                
                break;
            case 3:  /* alarm sound */
                if( grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }    
            
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        
        // Both pending values are cleared after any result, granted or not, including codes
        // handled by the parent.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
 
    /** Called when the activity is restarted. */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // reload the playlist if it is expandable
        if( playlistExpandable == true )
        {
            // The ad refresh and the playlist reload only happen for expandable playlists.
            AdManager.refresh();

            // An EXPANDED playlist is expanded again from its sources and a SAVED one is reloaded
            // with MAX_PLAYLIST_CACHE_TIME as its maximum age; any other status does nothing.
            PlaylistStatus status = Radio112736_PlaylistManager.getStatus( this );
            if( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED )
            {
                // if we've previously saved the playlist, reload it 
                loadPlaylist( MAX_PLAYLIST_CACHE_TIME );
            }
        }
    }
    
    /**
     * Restores saved UI state after an orientation change.
     *
     * @param savedInstanceState Previous state to restore.
     *
     * @see #onSaveInstanceState
     */
    @Override
    protected void onRestoreInstanceState( final Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );

    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Called when the activity is retained across a configuration change.
     *
     * @return Object to pass to the next activity.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as passing through a configuration change; the parent still supplies
        // the object that is handed over.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Called to save instance state.
     *
     * @param outState State to save.
     *
     * @see #onRestoreInstanceState
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        
        // pendingItem is only stored while a lookup is running; onCreate reads its presence as a
        // sign that info was being fetched.
        if( pendingItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        
        // These key strings must match those read in onCreate exactly, including LastBad7Html.
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
        if( showingTrackInfo && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        
        outState.putString( "StatusText", statusText );
    }
    
    /** Called when the activity is started. */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read into streamType on every start.
        streamType = PodcastPreferences.getPlayerType( this );
        // bindRequested keeps a second bind from being requested while the first is still
        // connecting; onStop clears both flags together.
        if( serviceBound == false && bindRequested == false )
        {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaeasylistening.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra( "com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3 );

            // BIND_AUTO_CREATE creates the service when needed; playbackConnection receives the
            // binder and does the playlist merge and auto play.
            bindService( intent, playbackConnection, BIND_AUTO_CREATE);
        }
              
        // Each receiver is registered once per start and unregistered in onStop, so these
        // broadcasts are only handled while the activity is started.
        if( audioReceiver == null )
        {
            // Audio service events: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter( "com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED" );
            filter.addAction( "com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.ixlevan.usaeasylistening.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null )
            {
                broadcastManager.registerReceiver(audioReceiver,filter);
            }
        }
        
        if( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if( playlistReceiver == null )
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null )
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Refreshes the controls at once when already bound; before the connection it returns
        // early and onServiceConnected refreshes them instead.
        updatePlaybackUi();
    }

    /** Called when the activity is stopped. */
    @Override
    protected void onStop()
    {
        super.onStop();

        // save the playlist to our persistent store if it hasn't been saved yet
        if( playlistExpandable == true && 
            Radio112736_PlaylistManager.isSaving(this) == false )
        {
            // Hands the current playlist to the manager and starts its SAVE action, unless the
            // playlist is fixed or a save is already running.
            savePlaylist();
        }
 
        // The cache task is cancelled with interruption; its loops check isCancelled on each pass
        // and onPostExecute skips the redraw.
        if( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // The service is unbound once bound or requested. Both flags are reset so the next
        // onStart requests a new bind, and its connection starts the blinker again.
        stopTimeBlinker();
        if( serviceBound == true || bindRequested == true )
        {
            unbindService( playbackConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        
        if( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        
        if( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        
        // Cached views are dropped so the next start looks them up again and updatePlaybackUi
        // re-reads the title from the service.
        trackTitleView = null;
        progressBar = null;
        
        // Collapses the refresh progress and clears any request still waiting for the menu.
        hideRefreshProgress();
    }

    /**
     * Called when enough color swatches have been found to set the
     * activity colors.
     *
     * @param toolbar Title color for the window and status bar.
     * @param body Body text color for the window.
     */
    @Override
    protected void onToolbarSwatchReady( int toolbar, int body )
    {
        // -1 means no toolbar swatch was found; then only the control colors are updated from
        // body.
        if( toolbar != -1 )
        {
            toolbarColor = toolbar;
            LinearLayout layout = (LinearLayout)findViewById( R.id.music_controls );
            if( layout != null )
                layout.setBackgroundColor( toolbarColor );
        }

        // A body of -1 makes applyToolbarTheme fall back to the theme's text color.
        applyToolbarTheme( body );
    }
    
    /** Called when the activity is about to go into the background because of the user. */
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * The title is followed by whichever of artist, album and year exist, comma-separated in
     * parentheses. For example, "Song", "Band" and "1999" give "Song (Band, 1999)", and an album
     * alone gives "Song (Album)". Remote items get their URI appended after a space. With no
     * title, only the URI is used. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack( AudioItem audioItem )
    {
        String text = "";
        
        if( audioItem != null )
        {
            String name = audioItem.title;
            
            if( name != null && name.length() > 0 )
            {
                // use the predefined artist, album, and year information
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                
                boolean has_artist = false;
                if( artist != null && artist.length() > 0 )
                    has_artist = true;
                boolean has_album = false;
                if( album != null && album.length() > 0 )
                    has_album = true;
                boolean has_year = false;
                if( year != null && year.length() > 0 )
                    has_year = true;
                
                if( has_artist || has_album || has_year )
                {
                    name = name + " (";
                    if( has_artist )
                    {
                        name = name + artist;
                        if( has_album )
                        {
                            name = name + ", " + album;
                            if( has_year )
                                name = name + ", " + year;
                        }
                        else
                        {
                            if( has_year )
                                name = name + ", " + year;
                        }
                    }
                    else
                    {
                        if( has_album )
                        {
                            name = name + album;
                            if( has_year )
                                name = name + ", " + year;
                        }
                        else
                        {
                            if( has_year )
                                name = name + year;
                        }
                    }
                    
                    name = name + ")";
                }
                
                // append the URL for remote tracks
                if( audioItem.isRemote() == true )
                {
                    // name is non-empty here because the title check passed, so a remote item
                    // always gets a space before its URI.
                    if( name.length() > 0 )
                        name = name + " ";
                    name = name + audioItem.uri;
                }

                text = name;
            }
            else
            {
                // no name, so just use the URL
                String url = audioItem.uri;
                if( url != null && url.length() > 0 )
                    text = audioItem.uri;
            }
        }
        
        // An empty text stays empty instead of being wrapped, which callers test to pick the
        // station-name fallback.
        return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
    }
    
    /**
     * Clears the pending task and shows the track info dialog on the UI thread.
     *
     * @param item Item whose info is shown.
     * @param stats Stream statistics, if any.
     */
    private void showTrackInfo( final AudioItem item, final ListenerStats stats )
    {
        // The task fields are cleared right away, so onDestroy and the cancel listener no longer
        // see a running lookup.
        pendingTask = null;
        pendingItem = null;
        
        if( handler != null )
        {
            // The dialog work is posted because this is reached from task callbacks and from
            // inside onPrepareDialog.
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( DIALOG_LOADING_URI );
                    fillTrackInfo( item, stats );
                    // Each new dialog starts at the top; only a recreated dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    hasNewHtml( item.uri );
                }
            });
        }
    }
    
    /**
     * Sets the texts shown in the track info dialog.
     *
     * @param item Item whose info is shown.
     * @param stats Stream statistics, if any.
     */
    private void fillTrackInfo( AudioItem item, ListenerStats stats )
    {
        String info;
        // Real stats put the song title under the station title after two line separators, e.g.
        // "Jazz", blank line, "Tune", and build the status and listener lines into
        // trackInfoShoutcast; an empty song title leaves only the station title.
        if( stats != null && stats != ListenerStats.empty() )
        {
            String lineSeparator = System.getProperty( "line.separator" );
            trackInfoTitle = stats.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online; the listener, peak,
            // max and bitrate numbers are formatted by their string resources.
            info = new StringBuilder()
                .append( getString(stats.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) ).append( lineSeparator )
                .append( getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners) ).append( lineSeparator )
                .append( getString(R.string.metadata_peak_listeners, stats.peakListeners) ).append( lineSeparator )
                .append( getString(R.string.metadata_max_listeners, stats.maxListeners) ).append( lineSeparator )
                .append( getString(R.string.metadata_bitrate, stats.bitrate) )
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            info = "";
        }
        
        trackInfoShoutcast = info;
        // Artist, album and year are set to empty strings on every call, so onPrepareDialog hides
        // those rows; only the title, the stats text and the description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * Sets the shuffle mode of the playlists and remembers it.
     *
     * @param mode New shuffle mode.
     * @param message Message to show, or null.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message )
    {
        // The mode goes to the local playlist, the service's playlist and the PLAYLIST_MODE
        // preference, which getPlaylistMode reads back first.
        if( playlist != null )
            playlist.shuffleMode = mode;
        
        Playlist servicePlaylist;
        if( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if( servicePlaylist != null )
            servicePlaylist.shuffleMode = mode;
        
        SharedPreferences prefs = getAudioPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }
        
        if( message != null && message.length() > 0 )
            showToast( message );
    }
    
    /**
     * Sets the repeat mode of the playlists and remembers it.
     *
     * @param mode New repeat mode.
     * @param message Message to show, or null.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        // Repeat mode is set through the service method and directly on the local playlist, then
        // stored as REPEAT_MODE, which the playlist receiver applies to every newly loaded
        // playlist.
        if( audioService != null )
            audioService.setRepeatMode( mode );
        if( playlist != null )
            playlist.repeatMode = mode;
        
        SharedPreferences prefs = getAudioPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        
        if( message != null && message.length() > 0 )
            showToast( message );
    }
    
    /**
     * Both buttons report to the same click listener, which tells them apart by the button id;
     * back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton(android.R.string.ok,  listener ).setNegativeButton(android.R.string.cancel,  listener ).setOnCancelListener( cancelListener ).create().show();
    }
    
    /**
     * Checks whether the cached copy of a file exists.
     *
     * @param path Cached file name.
     */
    private boolean isCachedFilePresent( String path )
    {
        // False when the cache service is unbound or the name is null or empty; otherwise true
        // only when the file at the service's cache path exists.
        return cacheService != null && path != null && path.length() > 0
            && new File( cacheService.getCachePath(path) ).exists();
    }
    
    /**
     * True for a non-null URL that differs from lastBadHtml; e.g. with lastBadHtml set to a
     * stream's URI, that URI gives false and any other gives true.
     */
    private boolean hasNewHtml( String url )
    {
        return url != null && !url.equals( lastBadHtml );
    }
    
    /**
     * Keeps the playing track selected in a newly loaded playlist and hands
     * the playlist to the audio service.
     *
     * @param newPlaylist Newly loaded playlist.
     */
    private void mergePlaylist( Playlist newPlaylist )
    {
        // Needs both the service and the new playlist; with either missing nothing is handed over.
        if( audioService != null && newPlaylist != null )
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            // When the service holds no playlist, the new one is handed over without any change to
            // its index or state.
            if( currentPlaylist != null )
            {
                Playlist.prepare();
                // When the service's playlist equals the local one, the new playlist is handed
                // over with its own index; when it is another playlist that is not the same as the
                // new one, the method returns and the service keeps its list.
                if( !currentPlaylist.equals( (Object)playlist ) )
                {
                    if( !currentPlaylist.isSamePlaylist( newPlaylist ) )
                        return;
                    
                    // try and keep the current track selected
                    int index = currentPlaylist.getCurrentIndex();
                    // The service playlist's index is kept only when its item matches the player's
                    // current item; otherwise the player's item is searched in the new list, first
                    // as an item and then by URI, so an item whose details changed but whose URI
                    // did not is still found.
                    if( index == -1 ||
                        !AudioItem.areSame( currentPlaylist.getItem(index), audioService.getCurrentItem() ) )
                    {
                        // use the player's notion of the current track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if( index == -1 )
                                index = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if( newPlaylist.isValidIndex(index) )
                        newPlaylist.setCurrentIndex( index );
                }
                
                // The player's state is copied onto the new playlist so the list shows the track
                // as playing or paused.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }
    
    private void showToast( String message )
    {
        if( message != null && message.length() > 0 )
        {
            // The toast is created once with empty text and then only has its text replaced.
            if( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }
    
    /**
     * Colors the playback controls.
     *
     * @param color Control color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarTheme( int color )
    {
        // For -1 the color comes from the text color of the toolbar_theme attribute; when that
        // attribute is not set, giving id 0, controlColor keeps its previous value.
        if( color == -1 )
        {
            int themeId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if( themeId != 0 )
            {
                color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext(this, themeId) );
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }
        
        // The secondary color defaults to controlColor and is only derived separately when the
        // toolbar theme exists.
        secondaryControlColor = controlColor;
        int themeId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if( themeId != 0 )
            secondaryControlColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext(this, themeId), controlColor );
        
        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its color; the title and time texts get the same color.
        ImageView playView = (ImageView)findViewById( R.id.play );
        if( playView != null )
            playView.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
        ImageView pauseView = (ImageView)findViewById( R.id.pause );
        if( pauseView != null )
            pauseView.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
        TextView titleView = (TextView)findViewById( R.id.track_title );
        if( titleView != null )
            titleView.setTextColor( controlColor );
        TextView timeView = (TextView)findViewById( R.id.time_current );
        if( timeView != null )
            timeView.setTextColor( controlColor );
        ImageView stopView = (ImageView)findViewById( R.id.stop );
        if( stopView != null )
            stopView.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
    }
    
    /** Sets up the track list adapter and starts any pending auto play. */
    private void refreshTrackList()
    {
        // Does nothing before onCreate has found the RecyclerView.
        if( trackList == null )
            return;
        
        // The adapter is created once and then only given new playlists, so the RecyclerView keeps
        // the same adapter across reloads.
        if( trackList.getAdapter() == null )
        {
            trackList.setAdapter( new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio112736) );
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if( adapter != null )
                adapter.setPlaylist( playlist );
        }
        
        // restore the list position
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if( prefs != null )
        {
            // listIndex is the first fully visible row saved by savePlaybackState, and 0 when none
            // was saved.
            int index = prefs.getInt( "listIndex", 0 );
            if( layoutManager != null )
                layoutManager.scrollToPosition( index );
        }
        
        // Auto play needs both the playlist and the service; when either is missing the flags stay
        // set for onServiceConnected or a later refresh.
        if( playlist != null && audioService != null )
        {
            if( autoPlayTrackIndex >= 0 )
            {
                boolean same_playlist = playlist.isSamePlaylist( audioService.getPlaylist() );
                // Playback starts when the service is stopped, or paused on another playlist; &&
                // binds tighter than ||, so a service paused on this playlist is left alone.
                if( audioService.isStopped() || audioService.isPaused() && !same_playlist )
                    playTrack( autoPlayTrackIndex );
                // The explicit index is used once and then cleared, whether or not it played.
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending first-track auto play nothing more is done, and the pending
                // flag is left as it is.
                if( !autoPlayPending )
                    return;
                
                boolean same_playlist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if( audioService.isStopped() || audioService.isPaused() && !same_playlist )
                    playTrack( 0 );
            }
            
            // Reached from both branches, so neither kind of auto play repeats on a later refresh.
            autoPlayPending = false;
        }
    }
    
    /**
     * Shuffle and repeat modes are stored in this fixed-name preferences file, so every activity
     * opening it by that name reads the same modes.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences( "com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE );
    }
    
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A saved PLAYLIST_MODE name wins; without one, the local playlist's mode, then the
        // service's, then SEQUENTIAL is used. valueOf throws IllegalArgumentException for a stored
        // name that matches no ShuffleMode constant.
        String savedMode = getAudioPrefs().getString( "PLAYLIST_MODE", null );
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf( savedMode ) : null;
        if( mode == null )
        {
            if( playlist != null )
                return playlist.shuffleMode;
            if( audioService != null )
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    /** Saves the list position and playback state. */
    private void savePlaybackState()
    {
        // Runs only once the layout manager exists; the list index is saved even without a
        // playlist, the player state and current track only with one.
        if( layoutManager != null )
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if( position == -1 )
                position = 0;
            
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null )
                {
                    editor.putInt( "listIndex", position );
                    if( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when both exist and the service's playlist is the same as the local one by
     * isSamePlaylist; the audio broadcasts and the prev and next buttons rely on this test.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }
    
    /** Stops blinking the current time and shows it. */
    private void stopTimeBlinker()
    {
        // The time is made visible after stopping, since the blinker may have left it invisible.
        if( timeBlinker != null && currentTimeView != null )
        {
            timeBlinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }
    
    /** Starts blinking the current time. */
    private void startTimeBlinker()
    {
        if( timeBlinker != null )
            timeBlinker.start();
    }
    
    /**
     * Looks up the seek bar on demand, sets it to 0 and resets the time to 0:00.
     */
    private void resetProgress()
    {
        if( progressBar == null )
            progressBar = (SeekBar)findViewById( R.id.seekbar );
        if( progressBar != null )
            progressBar.setProgress( 0 );
        setTimeText( "0:00" );
    }
    
    /** Saves the playlist through the playlist manager. */
    private void savePlaylist()
    {
        // The playlist reaches the manager through its static setSharedPlaylist, not through the
        // intent, which only names the file Radio112736_playlist.json.
        Intent intent = new Intent( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.action.SAVE",
            null, this, Radio112736_PlaylistManager.class );
        intent.putExtra( "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112736_playlist.json" );
        Radio112736_PlaylistManager.setSharedPlaylist( playlist );
        startService( intent );
    }
    
    private static boolean isCachingActive()
    {
        return false;
    }
    
    private static boolean isTimeTextEnabled()
    {
        return true;
    }
    
    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }
    
    private static boolean updateCacheStatus()
    {
        return false;
    }
    
    /**
     * Analytics title taken from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio112736_activity_title );
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    /**
     * The static ParentChecker decides whether the parent can be reached, given the material
     * label.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable( this, "material" );
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Handles clicks on the playback controls.
     *
     * @param view View that was clicked.
     */
    @Override
    public void onClick( View view )
    {
        if( view == null )
            return;
        
        int id = view.getId();
        // Play hands the local playlist to the service and asks for its current index, or 0
        // without a playlist.
        if( id == R.id.play )
        {
            if( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 3;
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.ixlevan.usaeasylistening.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3 );
                startService( intent );
                
                // track analytics event
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if( id == R.id.pause )
        {
            // Pause and stop only need a bound service; without one the click does nothing.
            if( audioService != null )
                startService( new Intent(audioService.getPauseAction(), null, this, audioService.getClass()) );
        }
        else if( id == R.id.stop )
        {
            if( audioService != null )
                startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass()) );
        }
        else if( id == R.id.prev )
        {
            // Prev and next go to the service when it is on this playlist; otherwise they only
            // move the local selection and redraw the list, and without a playlist they show an
            // error.
            if( isPlayingThisPlaylist() )
            {
                startService( new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()) );
                return;
            }
            
            if( playlist != null )
            {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
            }
            
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if( id == R.id.next )
        {
            if( isPlayingThisPlaylist() )
            {
                startService( new Intent(audioService.getNextAction(), null, this, audioService.getClass()) );
                return;
            }
            
            if( playlist != null )
            {
                playlist.next( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
            }
            
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if( id == R.id.indicator_shuffle )
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            // getPlaylistMode, and toasts the new state.
            if( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
            else
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
        }
        else if( id == R.id.indicator_repeat )
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = ( playlist != null && playlist.repeatMode != null )
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch( mode )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Looks up and caches the time view on first use; without it the text is dropped.
     */
    private void setTimeText( String text )
    {
        // set the current time
        if( currentTimeView == null )
            currentTimeView = (TextView)findViewById( R.id.time_current );
        if( currentTimeView != null )
            currentTimeView.setText( text );
    }
    
    /**
     * The playlist index is set even when nothing plays; the service is only started when the
     * adapter has an item at that position and the service is bound.
     */
    private void playTrack( int positioned )
    {
        if( playlist != null )
            playlist.setCurrentIndex( positioned );
            
        // get the item at that index
        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        AudioItem item = null;
        if( adapter != null )
            item = (AudioItem)adapter.getItem( positioned ); 

        // The service gets the local playlist and auto play off before the play intent, so the
        // index in the intent refers to this playlist.
        if( item != null && audioService != null )
        {
            // kick off the service
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );

            Intent intent = new Intent( audioService.getPlayAction(), 
                null, this, audioService.getClass() );
            intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", positioned);
            startService(intent);
             
            // no need for the current title
            trackTitleView = null;

            // bind to the service if we haven't already done so
            if( serviceBound == false )
            {
                // When not yet bound, the play intent doubles as the bind intent and the UI update
                // waits for onServiceConnected.
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // kickstart the playback user interface
                updatePlaybackUi();
            }
        }
    }

    /** Updates the progress bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Posted on the UI thread; once the service is gone it returns without rescheduling,
            // which ends the loop.
            if( audioService != null )
            {
                // With the seek bar both bar and time are updated; without it only the time is.
                if( progressBar != null )
                {
                    int currentPosition = audioService.getPosition();
                    
                    if( currentPosition != -1 )
                    {
                        progressBar.setProgress( currentPosition );
                        setTimeText( TimeFormatter.format(currentPosition ) );
                    }
                    else
                    {
                        // Without a known position the bar receives -1, which
                        // ProgressBar.setProgress clamps to its minimum of 0.
                        progressBar.setProgress( currentPosition );
                        setTimeText( "0:00" );
                    }
                    
                    // It reschedules itself each second only while playing, so pausing ends the
                    // loop; updatePlaybackUi starts it again.
                    if( audioService.isPlaying() )
                        progressBar.postDelayed( progressUpdater, 1000 );
                }
                else
                {
                    isTimeTextEnabled();
                    int currentPosition = audioService.getPosition();
                    if( currentPosition != -1 )
                    {
                        setTimeText( TimeFormatter.format(currentPosition ) );
                    }
                    else
                    {
                        setTimeText( "0:00" );
                    }
                    
                    if( audioService.isPlaying() )
                        currentTimeView.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };
    
    /**
     * Play and pause swap visibility, so exactly one of them shows whenever both buttons are
     * found.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Playing only counts when the service is on this playlist; e.g. true while another
        // station plays still shows the play button.
        isPlaying = (isPlaying && isPlayingThisPlaylist());
        
        if( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        if( playButton != null )
        {
            if( isPlaying )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }
        
        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if( pauseButton != null )
        {
            if( isPlaying )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }
  
    /**
     * statusText keeps the last title text so it can be saved, restored and compared with no_track
     * by the audio receiver.
     */
    private void setTrackTitle( String text )
    {
        statusText = text;
        
        if( trackTitleView == null )
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if( trackTitleView != null )
            trackTitleView.setText( text );
    }
  
    /**
     * Called in response to an item's context menu button being clicked.
     *
     * @param menu Menu object that'll receive the options.
     * @param position Position within the playlist for the item whose options
     * we want to show.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        // Bail if we have no playlist.
        if( playlist == null || playlist.isValidIndex(position) == false )
            return;
            
        AudioItem item = playlist.getItem( position );
        
        if( item != null )
        {
            // set the context menu title
            menu.setHeaderTitle( item.title );
            
            // Each entry's id is the row position, which onContextItemSelected reads back with the
            // group as the action; group 6 opens the track info.
            menu.add( 6, position, Menu.NONE, R.string.audio_context_menu_track_info );
        }
        else
        {
            // no item, so use a default title
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }
        
        // The ringtone entry also needs a phone radio; notification, alarm and share entries only
        // need their flags.
        if( allowRingtone == true && hasCellularRadio() == true )
            menu.add( 1, position, Menu.NONE, R.string.audio_context_menu_ringtone );
            
        if( allowNotificationSound == true )
            menu.add( 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
    
        if( allowAlarmSound == true )
            menu.add( 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
        
        if( allowShare == true )
            menu.add( 4, position, Menu.NONE, R.string.audio_context_menu_share );
    }

    /**
     * Called when the activity needs to set the content view.
     *
     * @see #onCreate
     */
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Handles results from child activities.
     *
     * @param requestCode Client-defined request code.
     * @param resultCode Client-defined result code.
     * @param data Result data, if any.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Returning from the write-settings screen: if the grant was given, the stored sound
        // request continues to the storage permission step; if not, it is dropped.
        if( requestCode == REQUEST_WRITE_SETTINGS )
        {
            if( canWriteSettings() )
            {
                // If we were waiting for the write settings permission, kickoff
                // the write to external storage permission request.
                if( pendingRequestType != -1 && pendingTrackIndex != -1 )
                {
                    requestSoundPermissionAndSet( pendingRequestType, pendingTrackIndex );
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        
        // Every result, including this one, also goes to the parent.
        super.onActivityResult( requestCode, resultCode, data );
    }
    
    /** Called when the back button is pressed. */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Broadcast receiver to monitor audio service playback manager events.
     *
     * @see #onStart
     * @see #onStop
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent
         * broadcast.
         *
         * @param context The context of the Receiver.
         * @param intent The Intent that was broadcast.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // ignore broadcasts if we're not on the current playlist
            if( isPlayingThisPlaylist() == false )
                return;
                
            if( "com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateName = intent.getStringExtra( "com.ixlevan.usaeasylistening.extra.STATE" );
                intent.getIntExtra( "com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0 );
                    
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch( state )
                {
                    // Preparing shows the new title, the pause button and a zeroed time while the
                    // track loads.
                    case Preparing:
                        if( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );
                        
                        updatePlayPauseButtons( true );
                        
                        stopTimeBlinker();
                        
                        if( progressBar != null )
                            progressBar.setProgress(0);
                        setTimeText( "0:00" );
        
                        break;
                    // Stopped resets progress and clears the title unless it already reads
                    // no_track, so that message stays visible.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons( false );
                        
                        stopTimeBlinker();
                        
                        if( statusText != null && statusText.equals(getString(R.string.no_track)) == false )
                            setTrackTitle( "" );
                        
                        break;
                    // Playing restarts the UI update, including the one-second ticker, and ends
                    // any pause blinking.
                    case Playing:
                        isCachingActive();
                        isTimeTextEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        
                        stopTimeBlinker();
                        
                        break;
                        
                    // Paused keeps the last time on screen and blinks it.
                    case Paused:
                        updatePlayPauseButtons( false );
                        
                        // blink the current time text while paused
                        startTimeBlinker();
                            
                        break;
                    default:
                        break;
                }
               
                // update the track in the file list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // Every state change redraws the whole list so the rows show the new playback
                // state.
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if( "com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action) )
            {
                // Position updates carry SEEK_POSITION in the intent, defaulting to 0 when it is
                // missing.
                if( progressBar != null )
                {
                    int position = intent.getIntExtra( "com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0 );
                    
                    progressBar.setProgress( position );
                    setTimeText( TimeFormatter.format( position ) );
                }
                else
                {
                    isTimeTextEnabled();
                    int position = intent.getIntExtra( "com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0 );
                    
                    setTimeText( TimeFormatter.format( position ) );
                }
            }
            else if( "com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action) )
            {
               
            }
            else if( "com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action) )
            {
                // An error message replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra( "com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE" );
                
                if( message != null )
                    setTrackTitle( message );
            }
            else if( "com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra( "com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT" );
                // An empty now-playing text shows no_track; a real text arriving while the player
                // is stopped becomes empty, except when the title is null or already reads
                // no_track, in which case the text is shown.
                if( text == null || text.length() == 0 )
                    text = getString( R.string.no_track );
                else
                {
                    // don't overwrite the "No Track" message after stopping playback
                    if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
                    {
                        if( statusText != null && statusText.equals(getString(R.string.no_track)) == false )
                            text = "";
                    }
                }
                
                setTrackTitle( text );
            }
        }
    }
    
    private AudioServiceReceiver audioReceiver;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent
         * broadcast.
         *
         * @param context The context of the Receiver.
         * @param intent The Intent that was broadcast.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            updateCacheStatus();
        }
    }
    
    /**
     * Handles callbacks from the ringtone setter service.
     *
     * @see #onStart
     * @see #onStop
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( "com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if( "com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Handles callbacks from the playlist manager service.
     *
     * @see #onStart
     * @see #onStop
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // A loaded playlist replaces the local one, gets the stored modes, is merged into the
            // service, shown and saved again, and is handed to the service when that was on the
            // previous playlist or had none.
            if( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true )
            {
                // check whether the service is on this playlist
                boolean is_playing = false;
                if( audioService != null )
                {
                    Playlist tempPlaylist = audioService.getPlaylist();
                    // is_playing compares against the playlist shown before this load, and is also
                    // true when the service holds no playlist at all.
                    if( tempPlaylist == null || tempPlaylist.isSamePlaylist(playlist) )
                    {
                        is_playing = true;
                    }
                    
                }
                
                // A loaded playlist restarts with the saved repeat mode and the current shuffle
                // mode, whatever its file stored.
                Playlist.RepeatMode previous_repeat_mode = Playlist.RepeatMode.valueOf( getAudioPrefs().getString( "REPEAT_MODE", "OFF" ) );
                Playlist.ShuffleMode previous_shuffle_mode = getPlaylistMode();
                
                // The manager passes the playlist through its static shared value; null leaves the
                // current playlist in place and changes nothing else.
                Playlist tempPlaylist = Radio112736_PlaylistManager.getSharedPlaylist();
                if( tempPlaylist != null )
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = previous_repeat_mode;
                    playlist.shuffleMode = previous_shuffle_mode;
                    
                    mergePlaylist( playlist );
                    
                    // refresh the track list
                    refreshTrackList();
                    // Saves the playlist back through the manager right after loading it.
                    savePlaylist();
                    
                    if( is_playing )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    
                    // update the display with the currently playing track details
                    isCachingActive();
                    isTimeTextEnabled();
                    updatePlaybackUi();
                    
                    // A player paused on this playlist makes the time blink, as in
                    // onServiceConnected.
                    if( audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                    {
                        startTimeBlinker();
                    }
                    
                    updateCacheStatus();
                }
            }
            else if( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true )
            {
                // When no saved playlist could be loaded, the playlist is built from its sources.
                expandPlaylist();
            }
            else if( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true )
            {
                // check whether the service is on this playlist
                boolean is_playing = false;
                if( audioService != null )
                {
                    Playlist tempPlaylist = audioService.getPlaylist();
                    if( tempPlaylist == null || tempPlaylist.isSamePlaylist(playlist) )
                    {
                        is_playing = true;
                    }
                }

                // The same mode restore as for a loaded playlist; unlike that case nothing is
                // saved here, since the EXPAND request already asked the manager to save after
                // expanding.
                Playlist.RepeatMode previous_repeat_mode = Playlist.RepeatMode.valueOf( getAudioPrefs().getString( "REPEAT_MODE", "OFF" ) );
                Playlist.ShuffleMode previous_shuffle_mode = getPlaylistMode();
                
                Playlist tempPlaylist = Radio112736_PlaylistManager.getSharedPlaylist();
                if( tempPlaylist != null )
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = previous_repeat_mode;
                    playlist.shuffleMode = previous_shuffle_mode;
                    
                    mergePlaylist( playlist );
                    
                    // refresh the track list
                    refreshTrackList();
                    
                    if( is_playing )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    
                    updateCacheStatus();
                }
                
                // The refresh progress is hidden even when no playlist came back.
                hideRefreshProgress();
            }
            else if( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true )
            {
                // ignore the saved message
            }
            else if( "com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.broadcast.ERROR".equals(action) == true )
            {
                String s = intent.getStringExtra( "com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS" );
                if( s != null )
                {
                    // valueOf throws for a status name that matches no constant; only an expanding
                    // error changes the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf( s );
                    switch( status )
                    {
                        default:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            // ignore an error while saving      
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }
    
    /** Blinks the current time text while playback is paused. */
    private BlinkTimer timeBlinker = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if( currentTimeView != null )
            {
                // Each tick flips visibility, using INVISIBLE so the time keeps its space in the
                // layout; starting from false, the first tick hides the text and the next shows
                // it.
                if( timeTextVisible )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );
                
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    
    /** Track title view or the status text shown in lieu of the track title. */
    private TextView trackTitleView;
    
    private boolean timeTextVisible = false;
    private TextView currentTimeView;
    
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu shows it then, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    
    /** True if we can show loading state on the refresh action item. */
    private boolean needRefreshAction;
    
    /**
     * Hide the refresh action menu item progress.
     *
     * @see #showRefreshProgress
     */
    private void hideRefreshProgress()
    {
        // Collapsing the action view ends the progress shown by expandActionView, and the waiting
        // request is cleared too.
        if( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }
        
        startProgressWhenReady = false;
    }
        
    /**
     * Indicate progress in the refresh action menu item.
     *
     * @see #hideRefreshProgress
     */
    private void showRefreshProgress()
    {
        // try and show the refresh progress now, else once the item is ready
        if( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Check that the Cellular radio is present.
     *
     * @return True if it is, false if not.
     */
    private boolean hasCellularRadio()
    {
        // Defaults to true, so a missing telephony service still counts as having a radio; only
        // PHONE_TYPE_NONE gives false.
        boolean result = true;
        
        // check to see that there's a telephony radio
        TelephonyManager manager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        if( manager != null )
        {
            int phoneType = manager.getPhoneType();
            if( phoneType == TelephonyManager.PHONE_TYPE_NONE )
                result = false;
        }
        
        return result;
    }
 
    /**
     * Returns true if we can write settings at runtime.
     *
     * @return True if we can write settings.
     */
    private boolean canWriteSettings()
    {
        // From VERSION_CODES.M on, writing settings is a special grant checked with
        // Settings.System.canWrite; on older releases it is treated as granted.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite( this );
        else
            return true;    
    }
    
    /**
     * Stores the request so onActivityResult can resume it, then asks the user before opening the
     * system write-settings screen for this package with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission( final int requestType, final int trackIndex )
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        
        showPermissionDialog( getString(R.string.write_settings_permission_request),
            new android.content.DialogInterface.OnClickListener()
            {
                /**
                 * Called when a dialog button is clicked.
                 *
                 * @param dialog That dialog that received the click.
                 * @param ix ID of the dialog button that was clicked.
                 */
                @Override
                public void onClick( DialogInterface dialog, int ix )
                {
                    switch( ix )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse("package:" + "com.ixlevan.usaeasylistening") );
                            startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                            break;
                        }
                        
                        // Cancel, any other button and a dismissal drop the stored request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
                
            }, new android.content.DialogInterface.OnCancelListener()
            {
                /**
                 * Called when a dialog is canceled.
                 *
                 * @param dialog That dialog that was canceled.
                 */
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }
    
    /**
     * With the storage write permission already held, the sound is set at once and the stored
     * request cleared; otherwise the system request uses the sound type as its code so
     * onRequestPermissionsResult can finish it.
     */
    private void requestSoundPermissionAndSet( final int requestType, final int trackIndex )
    {
          pendingRequestType = requestType;
          pendingTrackIndex = trackIndex;

          if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
          {
              // When the platform says a rationale should be shown, an explanation comes first and
              // only its OK button sends the request.
              if( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) )
              {
                  // Ask the user for permission to save files to external storage.
                  showPermissionDialog( getString(R.string.file_save_permission_request),
                      new android.content.DialogInterface.OnClickListener()
                      {
                          /**
                           * Called when a dialog button is clicked.
                           *
                           * @param dialog That dialog that received the click.
                           * @param ix ID of the dialog button that was clicked.
                           */
                          @Override
                          public void onClick( DialogInterface dialog, int ix )
                          {
                              switch( ix )
                              {
                                  case DialogInterface.BUTTON_POSITIVE:
                                  {
                                      ActivityCompat.requestPermissions( Radio112736.this,
                                          new String[] {
                                              android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          pendingRequestType  );
                                      break;
                                  }
                                  
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingRequestType = -1;
                                      pendingTrackIndex = -1;
                                      break;
                              }
                          }
                          
                      },
                      new android.content.DialogInterface.OnCancelListener()
                      {
                          /**
                           * Called when a dialog is canceled.
                           *
                           * @param dialog That dialog that was canceled.
                           */
                          @Override
                          public void onCancel( DialogInterface dialog )
                          {
                              pendingRequestType = -1;
                              pendingTrackIndex = -1;
                          }
                      }
                  );
              }
              else
              {
                  ActivityCompat.requestPermissions( this,
                      new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      requestType);
              }
          }
          else
          {
              // Types 1 to 3 map to ringtone, notification and alarm; other values set nothing but
              // still clear the stored request.
              switch(requestType)
              {
                  default:
                      break;
                  case 1:  /* set as ringtone */
                      setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                      break;
                  case 2:
                      setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                      break;
                  case 3:
                      setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
                      break;             
              }
              
              pendingRequestType = -1;
              pendingTrackIndex = -1;
          }
    }
    
    private void setAsSound( int index, int rtype  )
    {
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // set.
        String passed_in = Environment.getExternalStorageState();
        boolean isSDPresent = android.os.Environment.MEDIA_MOUNTED.equals(passed_in);
        if( isSDPresent == false )
        {
            String message = getString( R.string.unable_to_set_no_external_storage,
                getSoundTypeName(rtype) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
        }
        
        // Bail if we have no playlist.
        if( playlist == null )
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        
        // get the item at that index
        AudioItem item = null;
        // An invalid index, such as the -1 reset value, leaves item null and shows an error.
        if( playlist.isValidIndex(index) == true )
            item = playlist.getItem( index ); 

        if( item == null )
        {
            Toast.makeText( this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG ).show();
            return;
        }
        
        // A live stream has no file to set, so it is refused with a message naming the sound type.
        if( item.type.isLiveStream() == true )
        {
            String message = getString( R.string.unable_to_set_live_stream,
                getSoundTypeName(rtype) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
        }
        
        // no ringtones for devices without cellular radios
        if( hasCellularRadio() == false && rtype == RingtoneManager.TYPE_RINGTONE )
        {
            // Only ringtones need a phone radio; notification and alarm sounds pass this check.
            String message = getString( R.string.unable_to_set_ringtone_on_wifi );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
        }    
        
        // start an intent to set the ringtone
        Intent intent = new Intent( this, SetRingtoneService.class );
        // The item, its playlist folder and the sound type go to SetRingtoneService, whose result
        // broadcasts SetRingtoneReceiver is registered for.
        intent.putExtra( "com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", item );
        intent.putExtra( "com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        intent.putExtra( "com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", rtype );
        startService( intent );
    }
    
    /**
     * Builds radio_event from the lower-cased activity type, giving the same value on every call.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    
    /** Called to refresh the playlist. */
    private void expandPlaylist()
    {
            // The manager gets a playlist built here with only the path, source, modes and owner,
            // through its static setter, plus the track resource arrays in the intent;
            // SAVE_AFTER_EXPANDING asks it to store the result in Radio112736_playlist.json.
            Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio112736_PlaylistManager.class );
            
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio112736/radio_playlist_485542_504518_112736";
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = getClass().getName();
            
            Radio112736_PlaylistManager.setSharedPlaylist( expander.build() );
            intent.putExtra( "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112736_track_files );
            intent.putExtra( "com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112736_track_titles );
            intent.putExtra( "com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112736_track_descriptions );
            intent.putExtra( "com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112736_track_types );
            intent.putExtra( "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112736_playlist.json" );
            intent.putExtra( "com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
            
            startService( intent );
            
            // show the loading progress
            showRefreshProgress();
    }
        
        /**
         * Asks the manager to load the JSON file with maxAge in milliseconds; the answer comes
         * back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to PlaylistManagerReceiver.
         */
        private void loadPlaylist( long maxAge )
    {
        // kick off the load service
        Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112736.PlaylistManager.action.LOAD",
            null, this, Radio112736_PlaylistManager.class );
        intent.putExtra( "com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112736_playlist.json");
        intent.putExtra( "com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        
        startService( intent );
    }
    
    /* Constants. */
    
    /** Maximum length of time before the playlist cache is refreshed. */
    private static final long MAX_PLAYLIST_CACHE_TIME = (long)86400000;  // 24 hours
    
    /* Members. */
    
    /** Audio playback service. */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindRequested is true from the bind request until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /** Connection monitor for the player service. */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName componentName, IBinder iBinder )
        {
            // The service comes from the reference the binder holds; audioService can still be
            // null after this, so the code below checks it.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // Music service started, now update the user interface
            isTimeTextEnabled();
            updatePlaybackUi();

            // Starts the pause blink when the player is paused on this playlist.
            if( audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                // blink the current time while paused
                startTimeBlinker();
             }

            // merge the service's playlist
            if( playlist != null && audioService != null )
            {
                // A non-empty service playlist that is the same as the local one replaces it and
                // feeds the adapter, while a different non-empty one stays in the service; an
                // empty or missing one is replaced by the local playlist.
                Playlist new_playlist = audioService.getPlaylist();
                if( new_playlist != null && new_playlist.size() != 0)
                {
                    if( playlist.isSamePlaylist(new_playlist) )
                    {
                        playlist = new_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        updateCacheStatus();
                        
                        // refresh the track list
                        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                        if( adapter != null )
                            adapter.setPlaylist( new_playlist );
                    }
                }
                else
                {
                    // If there's nothing in the service's playlist, use the current one.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }
                
                updateCacheStatus();
                
                // Play only when the service is stopped or paused on another playlist; && binds
                // tighter than ||. refreshTrackList uses the same rule when the playlist arrives
                // after the connection.
                boolean play_now = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() );
                if( autoPlayTrackIndex >= 0 )
                {
                    if( play_now )
                        playTrack( autoPlayTrackIndex );
                    // Both auto play flags are cleared after one attempt, so a rebind on the next
                    // onStart does not replay.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending == true )
                {
                    if( play_now )
                        playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName componentName )
        {
            // Only serviceBound is cleared; bindRequested stays set, so onStart does not bind
            // again until onStop resets both.
            serviceBound = false;
        }
    };

    /** Cache service. */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /** Connection monitor for the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName componentName, IBinder iBinder )
        {
            // On connect the service switches to the shared audio_cache.dat file and merges this
            // station's Radio112736_cache.dat into it through mergeAndDelete.
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            
            cacheService.switchToFile( "audio_cache.dat" );
            cacheService.mergeAndDelete( "Radio112736_cache.dat" );
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected( ComponentName componentName )
        {
            // On disconnect cacheService is kept, while the bound flag and activeTask are cleared.
            cacheBound = false;
            activeTask = null;
            updateCacheStatus();
        }
    };
    
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /** Refresh menu item. */
    private MenuItem refreshItem;
    
    /** Used to send/receive messages to/from the audio service broadcast code. */
    private LocalBroadcastManager broadcastManager;
    
    /** If set, the track index to start playing automatically when the activity starts. */
    private int autoPlayTrackIndex = -1;
    
    /** If true, then autoplay the first track when the activity starts. */
    private boolean autoPlayPending;
    
    /** Display rotation when the activity was created. */
    private int displayRotation = -1;
    
    private int toolbarColor;
    
    private PlaylistLoader activeTask;

    /** True if the playlist is expanded from its sources. */
    private boolean playlistExpandable;
    
    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    
    /** Brings the cache state of the playlist's tracks in line with the cache and the player. */
    final class CacheStateTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground( Object[] params )
        {
            // Reads the shared fields on the background thread each run; every loop stops early
            // once the task is cancelled.
            Playlist list = playlist;
            boolean changed = false;
            if( list != null && cacheService != null )
            {
                // Cached files only count while caching is enabled, so with caching off every
                // downloaded flag that is met is cleared.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the service bound, play states are synced as well; without it only
                // downloaded flags and DOWNLOADED states are checked.
                if( audioService != null )
                {
                    boolean isThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    // When the service is on another playlist, AudioItem.empty() stands as the
                    // current item, so no track is treated as current.
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem track = playlist.getItem( i );
                        if( track != null )
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs( currentItem );
                            if( cacheService.hasEntry(uri) )
                            {
                                CacheItem cacheItem = cacheService.getCacheItem( uri );
                                // A downloaded flag without caching or without its file is
                                // cleared; a DOWNLOADED state without the flag either gets the
                                // flag back, when the file exists, or is reset to NONE.
                                if( cacheItem.downloaded )
                                {
                                    if( !(cachingEnabled && isCachedFilePresent(cacheItem.fileName)) )
                                    {
                                        cacheService.setItemFlag( uri, false );
                                        changed = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if( cachingEnabled && isCachedFilePresent(cacheItem.fileName) )
                                        cacheService.setItemFlag( uri, true );
                                    else
                                        cacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    changed = true;
                                }
                                
                                // state is the value read from the cache item before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto download is on and the
                                // track is downloadable and not live; a PLAYING or STREAMING state
                                // on a track that is not the player's current one becomes STOPPED.
                                if( autoDownload && state == CacheItem.CacheState.QUEUED )
                                {
                                    if( track.isDownloadable() && !track.type.isLiveStream() )
                                        cacheService.downloadFile( track.uri );
                                }
                                else if( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isThisPlaylist || !isCurrent) )
                                {
                                    cacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                            
                            // The current track gets STREAMING, PLAYING or PAUSED from the player;
                            // a stopped player leaves its state untouched through continue.
                            if( isThisPlaylist && isCurrent )
                            {
                                CacheItem.CacheState newState;
                                if( audioService.isPlaying() )
                                {
                                    if( audioService.isStreaming() )
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if( !audioService.isPaused() )
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                
                                cacheService.setItemStatus( uri, newState );
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    changed = false;
                    for( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem track = playlist.getItem( i );
                        if( track != null )
                        {
                            String uri = track.uri;
                            if( cacheService.hasEntry(uri) )
                            {
                                CacheItem cacheItem = cacheService.getCacheItem( uri );
                                if( cacheItem.downloaded )
                                {
                                    // A downloaded flag stays only while caching is on and its
                                    // file exists; every change made here marks the list for a
                                    // redraw.
                                    if( cachingEnabled && isCachedFilePresent(cacheItem.fileName) )
                                        continue;
                                    cacheService.setItemFlag( uri, false );
                                }
                                else
                                {
                                    if( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                        continue;
                                    if( cachingEnabled && isCachedFilePresent(cacheItem.fileName) )
                                        cacheService.setItemFlag( uri, true );
                                    else
                                        cacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                }
                                
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if( playlist != null )
            {
                AudioCacheService service = cacheService;
            }
            
            // The result tells onPostExecute whether any cache entry changed.
            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean changed = (Boolean)result;
            // onPostExecute runs on the UI thread; the redraw is skipped after a cancel or when
            // nothing changed.
            if( !isCancelled() && changed && trackList != null )
            {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }
} // Radio112736
