/*
 * Runs an Android screen that lists the tracks of one playlist, plays them through a bound
 * AudioService and handles their downloads through a bound AudioCacheService. onCreate either asks
 * Audio295632_PlaylistManager to load a saved playlist or builds the playlist at once from four
 * string-array resources; the manager's local broadcasts then swap the result into the playlist
 * field and the RecyclerView, and a missing saved playlist leads to an expand request. onStart
 * binds both services and registers three receivers, and onStop undoes each, so every callback
 * that touches audioService or audioCacheService must cope with them being absent. The playlist
 * field is shared with the service through setPlaylist, and isPlayingCurrentPlaylist decides
 * whether service broadcasts and control taps apply to this screen. Context menus, storage and
 * write-settings permission prompts, and two managed dialogs for track info complete the flow.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.Manifest;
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks from the playback control buttons itself and acts as the adapter's item click
 * and context menu listener, so list rows and buttons both funnel into playTrackAt and
 * onContextItemSelected.
 */
public class Audio295632 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {
    private MenuItem refreshMenuItem;
    /**
     * When true the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists and it survives recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several places
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared, and onCreate restores it.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. The manager's loaded or expanded playlist replaces it, and
     * onServiceConnected may swap in the service's own object when both describe the same
     * playlist, so the service and the list then move one shared index and state.
     */
    private Playlist playlist;
    /**
     * autoPlayTrackIndex holds a track index from the launching intent, -1 meaning none;
     * onServiceConnected or refreshPlaylistView, whichever runs with both a playlist and a
     * service, consumes it and puts it back to -1. autoPlayPending asks for track 0 instead and
     * onCreate clears it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner on the refresh item. Saved across recreation.
     */
    private boolean progressWhenReady;
    private CacheListener pendingCacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean playlistIsExpandable;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrackAt binds
     * again while it is false.
     */
    private boolean serviceBound = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class name in the activity_000_classes array, -1 until onCreate finds it;
     * the share actions pass it to ActivityTitles.getTitle for their fallback text.
     */
    int activityIndex = -1;

    private static boolean enabled = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static AndromoActivity.NavigationHelper sTopBarHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
     * permission answer, both -1 when nothing waits. They outlive the trip to the write-settings
     * screen and the runtime prompt, and every path that ends the request puts them back to -1.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private Toast toast = null;
    /**
     * ARGB tints for the control icons and texts; applyToolbarColors replaces both from the
     * toolbar theme or the swatch. defaultControlColor tints the transport buttons and times,
     * activeControlColor the shuffle and repeat indicators, which switch between the two by mode.
     */
    private int defaultControlColor = 0xdfffffff;
    private int activeControlColor = 0xdfffffff;
    /**
     * True from the moment a bindService call is made for the audio service until onStop, so
     * onStart does not bind a second time while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Switches for each context menu entry and for the share action; the menu builder and the
     * handlers both check them, so a false value hides the entry and also ignores a stale
     * selection.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: each blinkRunner run shows the time text when this is true,
     * hides it when false, then flips it.
     */
    private boolean seekBarTextVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity; showTrackInfo and the dialog code use it to run their UI work there.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Mirrors AudioService broadcasts in the controls: state changes toggle play and pause, reset
     * or blink the time and redraw the rows, position updates move the seek bar, and text and
     * error updates go to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely, so this screen never shows
            // playback it does not own.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.prirovio.mustafaraadalazzawiquranaudio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.STATE");
                intent.getIntExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so the sender must put a
                // PlayerState name in the STATE extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and a zero time before audio starts, so the
                    // controls answer the tap at once.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        hideSeekBarText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so a Stopped broadcast after a restart
                        // looks it up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideSeekBarText();
                        // The title is cleared only when it names a track; when it already reads
                        // no_track that text is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole control block, which also sets the duration
                        // and starts seekBarUpdater.
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        hideSeekBarText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused leaves the time text where it stopped and starts it blinking; the
                        // next Preparing, Stopped or Playing state calls hideSeekBarText to end
                        // the blink.
                        startBlinkRunner();
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit as the seek bar maximum, which
                // updateServiceState takes from getDuration, and TimeFormatter turns it into the
                // time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text is blanked when the
                // service is stopped and the title already names a track, so a stale title does
                // not come back after Stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.prirovio.mustafaraadalazzawiquranaudio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prirovio.mustafaraadalazzawiquranaudio.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is matched first and skipped, so only ERROR reaches here; its
                // message replaces the title when present.
                String status = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the answers of Audio295632_PlaylistManager: a loaded or expanded playlist replaces
     * the shown one, a missing saved playlist triggers an expand, and an expand error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the playlist shown until now; a service holding no playlist counts as a match
                // and receives the new one.
                boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored shuffle and repeat modes are read before the swap and then written
                // onto the new playlist, so a playlist read from file follows the user's current
                // choices.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // The new playlist is taken from the manager's static current playlist rather than
                // from the broadcast extras; a null result leaves everything as it was.
                Playlist newPlaylist = Audio295632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and player state into the new playlist
                    // before the list is drawn, so the playing row stays marked after a reload.
                    syncPlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // The loaded playlist, now carrying the current modes, is written back to the
                    // playlist file.
                    savePlaylistToFile();
                    // Hand the loaded playlist to the service when it has none or the same one
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateServiceState();
                    // Resume blinking if we were paused when the broadcast arrived
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinkRunner();
                    }
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the track
                // resources; the result is handled below when PLAYLIST_EXPANDED arrives.
                startExpandPlaylist();
            }  else if ("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED minus the file write, since the expand request
                // already asks the manager to save after expanding.
                boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist newPlaylist = Audio295632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // Hand the expanded playlist to the service when it has none or the same one
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after every expand answer, including one that brings no
                // playlist.
                stopRefreshProgress();
            } else if (!"com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is skipped by the first test; for ERROR only the ERROR_EXPANDING
                // status has an effect, stopping the spinner started with the expand request.
                String statusString = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that PlaylistManagerStatus does not define.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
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
     * Completes the audio service binding: stores the service, refreshes the controls, reconciles
     * the playlist each side holds and runs any autoplay request that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder iBinder) {
            // The binder hands the service over through its serviceReference; the checks below
            // still allow for getting null from it.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateServiceState();

            // A service already paused on this playlist restarts the blinking time text on the new
            // screen.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinkRunner();
            }
            // If a playlist was loaded before the service was bound (so it was not copied), set it now.
            // Reuse the service playlist only when it is the same playlist.
            if (playlist == null || audioService == null) {
                // nothing to set
            } else {
                // An empty service takes this playlist with autostart off. A service holding the
                // same playlist keeps its object, which this screen and its adapter then adopt so
                // both sides move one index. A different playlist in the service is left
                // untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Service already has the same playlist; reuse it
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // Ensure list view uses the same playlist object
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track index from the launching intent wins over the generic request
                // for track 0; each request is cleared once used so a reconnect does not replay
                // it.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes now that the service can serve as a
            // fallback source.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // Returned from the write settings screen
            // Request code 50 comes from requestWriteSettingsPermission. When writing settings is
            // now allowed, the stored ringtone request continues into the storage permission step;
            // when it is still refused, the request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionItemIndex != -1) {
                    requestTrackPermission(pendingPermissionRequestCode, pendingPermissionItemIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sTopBarHelper.isParentReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 keeps the current bar color; the text color is applied to the controls in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio295632_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the transport buttons and mode indicators; play, pause and stop do nothing until the
     * audio service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist; the service then reports progress back through
                // broadcasts.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getPlaylistBroadcastAction();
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
                // When the service plays this playlist it moves the track itself; otherwise only
                // the list's current index steps back and the rows redraw, so the next Play starts
                // there.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not currently playing this playlist; just move to the
                    // previous track in the list.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not currently playing this playlist; just move to the
                    // next track in the list.
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Records the pending request, then asks the user to allow writing system settings. OK opens
     * the system screen for this package with request code 50, handled in onActivityResult;
     * Cancel, any other button and dismissal drop the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent queryIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        queryIntent.setData(Uri.parse("package:com.prirovio.mustafaraadalazzawiquranaudio"));
                        startActivityForResult(queryIntent, 50);
                        break;
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequestCode = -1;
                pendingPermissionItemIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound from track itemIndex. Without
     * the storage permission it either explains first or prompts at once, and the answer arrives
     * in onRequestPermissionsResult, which reads the stored index. With the permission it hands
     * the track to setRingtoneFromItem right away.
     */
    private void requestTrackPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog comes first;
            // its OK button issues the real request with the code stored above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // This will call into onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio295632.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                return;
                        }
                        // Any button other than OK and Cancel also drops the request.
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemIndex = -1;
                    }
                });
                return;
            }
            // This will call into onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes match the context menu groups: 1 ringtone, 2 notification sound, 3
                // alarm sound; any other code does nothing but still clears the pending request.
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionItemIndex = -1;
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action. Group 6 opens
     * track info, 1 to 4 come from onCreateItemContextMenu, 11 to 19 handle downloads and
     * playback. An id of -1 and any unknown group go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled = false;
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId == 6) {
                // Show Track Info
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(index);
                    if (trackInfoItem != null) {
                        // The item is stored before showDialog(3) because the progress dialog's
                        // onPrepareDialog picks it up and starts the fetch; reversing the two
                        // steps would open the dialog with nothing to fetch.
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(3); // Show "Getting Track Info" progress dialog
                    }
                }
            } else {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        // Set Ringtone
                        if (showRingtoneMenu) {
                            // Writing system settings is checked before the storage permission;
                            // when it is missing the request goes through the settings screen
                            // first and resumes in onActivityResult.
                            if (canWriteSettings()) {
                                requestTrackPermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        // Set Notification Sound
                        if (showNotificationMenu) {
                            if (canWriteSettings()) {
                                requestTrackPermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        // Set Alarm Sound
                        if (showAlarmMenu) {
                            if (canWriteSettings()) {
                                requestTrackPermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    case 4:
                        // Share
                        if (showShareMenu) {
                            // Shares the chosen track's label as plain text; an empty label falls
                            // back to a listening_to line built from this screen's title.
                            String shareText = "";
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(index);
                                if (shareItem != null) {
                                    shareText = buildTrackLabel(shareItem);
                                    if (shareText.length() == 0) {
                                        String titlePlaceholder = ActivityTitles.getTitle(this, activityIndex);
                                        shareText = getString(R.string.listening_to, titlePlaceholder);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Downloads the track and then plays it. Null items, items that are not
                    // downloadable and live streams are skipped.
                    case 11:
                        // Download and play when done
                        if (playlist != null) {
                            AudioItem saveItem = playlist.getItem(index);
                            if (saveItem == null || !saveItem.isDownloadable() || saveItem.streamType.isLiveStream()) {
                                break;
                            }
                            // Each PendingIntent gets its own request code. With no update flag, an
                            // earlier PendingIntent that has an equal intent and the same code
                            // would be reused with its old extras, such as a previous TRACK_INDEX.
                            // Android 12 and later refuse one that does not say it is immutable.
                            int requestCode = RequestCodeGenerator.next();
                            String title = saveItem.title;
                            // Built like a normal play request for this index and playlist,
                            // carrying the playlist id, the manager's action prefix, the title
                            // when known, and a nested PendingIntent that asks the manager to load
                            // the playlist file.
                            Intent serviceIntent = new Intent("com.prirovio.mustafaraadalazzawiquranaudio.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            serviceIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio295632_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio295632_PlaylistManager.createLoadIntent(this, "Audio295632_playlist.json");
                            // The load request gets its own request code too, so it is never
                            // merged with another PendingIntent for the manager.
                            serviceIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (autoplayIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent carrying the same URL and autoplay PendingIntent
                                // starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(saveItem.url, false, true, autoplayIntent);
                                } else {
                                    Intent saveIntent = new Intent("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    saveIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI", saveItem.url);
                                    saveIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY", true);
                                    saveIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(saveIntent);
                                }
                                getPlaylistBroadcastAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    // Plain download without autoplay, skipping the same kinds of items as group
                    // 11.
                    case 12:
                        // Download
                        if (playlist != null) {
                            AudioItem downloadItem = playlist.getItem(index);
                            if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.streamType.isLiveStream()) {
                                break;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(downloadItem.url);
                            } else {
                                Intent downloadIntent = new Intent("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI", downloadItem.url);
                                downloadIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                        break;
                    // Cancel works only with the cache service bound, since it needs the cache map
                    // to see whether the URL is QUEUED or DOWNLOADING; other states and empty URLs
                    // send nothing.
                    case 13:
                        // Cancel Download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem cancelItem = playlist.getItem(index);
                            if (cancelItem != null) {
                                AudioCacheService cacheService = audioCacheService;
                                String cancelUrl = cancelItem.url;
                                if (cacheService.cacheMap != null && cancelUrl != null && cancelUrl.length() > 0) {
                                    CacheItem.State cancelState = cacheService.cacheMap.getState(cancelUrl);
                                    if (cancelState == CacheItem.State.QUEUED || cancelState == CacheItem.State.DOWNLOADING) {
                                        // The cancel request goes to FileDownloader from the cache
                                        // service's context and names the URL, the current time
                                        // and the cache file in use.
                                        Intent cancelIntent = new Intent("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI", cancelUrl);
                                        cancelIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancelIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    // Both play groups start the chosen index through playTrackAt.
                    case 14:
                        // Play
                        playTrackAt(index);
                        getPlaylistBroadcastAction();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        // Play Stream
                        playTrackAt(index);
                        getPlaylistBroadcastAction();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the service's playlist matches this one and
                    // playlist.canSelect accepts the index; otherwise the selection is ignored.
                    case 16:
                        // Pause
                        if (audioService == null || playlist == null) {
                            break;
                        }
                        // Only handle this if we are the current and appropriate
                        // controller
                        boolean fromThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (!fromThisPlaylist || !playlist.canSelect(index)) {
                            break;
                        }
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    case 17:
                        // Stop
                        if (audioService == null || playlist == null) {
                            break;
                        }
                        // Only handle this if we are the current and appropriate
                        // controller
                        boolean fromThisPlaylist2 = playlist.matches(audioService.getPlaylist());
                        if (!fromThisPlaylist2 || !playlist.canSelect(index)) {
                            break;
                        }
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    // Rewind seeks to 0 when this screen controls the track, resets the stored
                    // position for the track's URL whenever the cache service is bound, and
                    // redraws the rows after either.
                    case 18:
                        // Rewind (set track position 0)
                        if (audioService != null && playlist != null) {
                            boolean handledRewind = false;
                            // Only handle this if we are the current and appropriate
                            // controller for the item we are rewinding.
                            boolean fromThisPlaylist3 = playlist.matches(audioService.getPlaylist());
                            if (fromThisPlaylist3 && playlist.canSelect(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemIndex(playlist.getUrl(index), 0);
                                }
                                handledRewind = true;
                            } else if (audioCacheService != null) {
                                // Not the current controller for this item
                                audioCacheService.setItemIndex(playlist.getUrl(index), 0);
                                handledRewind = true;
                            }
                            if (handledRewind) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file for the track, through the bound cache service or a
                    // DELETE intent.
                    case 19:
                        // Delete Downloaded File
                        if (playlist != null) {
                            AudioItem deleteItem = playlist.getItem(index);
                            if (deleteItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCacheItem(deleteItem.url);
                                } else {
                                    Intent deleteIntent = new Intent("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI", deleteItem.url);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    // Unknown groups return the base class result directly and skip handled =
                    // true.
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds a track's context menu with the track index as item id and the group ids
     * onContextItemSelected expects. An invalid index gives an empty menu; a null item gets a
     * generic header and no track info entry; the ringtone entry needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getPlaylistBroadcastAction();
        getActivityTitleForAnalytics();
    }

    /**
     * True when the URL differs from the last one whose metadata page was bad.
     */
    private boolean isTrackInfoChanged(String changedUrl) {
        // A null URL counts as unchanged, so a live stream without a URL opens empty info without
        // any fetch. Example: with lastBadMetadataUrl holding the stream's URL, the same URL
        // returns false and any other URL true.
        boolean trackInfoChanged = false;
        if (changedUrl != null) {
            if (!changedUrl.equals(lastBadMetadataUrl)) {
                trackInfoChanged = true;
            }
        }
        return trackInfoChanged;
    }

    /**
     * Show Track Info
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackMetadata metadata) {
        // The running task and pending item are cleared first, so the progress dialog's cancel and
        // a later save no longer see a fetch in flight; the dialog work is posted to handler so it
        // runs on the handler's thread whichever thread the listener calls from.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3); // Progress dialog
                    // Null, or the object TrackMetadata.empty() returns, shows just the track
                    // title. Otherwise the summary follows the title after a blank line, for
                    // example title A and summary B give A, two line separators, then B, and the
                    // listener and bitrate figures fill the stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        // Bad or no metadata
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String summary = metadata.summary();
                        trackInfoTitle = summary.length() > 0 ?
                                trackInfoItem.title + newLine + newLine + summary :
                                trackInfoItem.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are always blanked on this path, which makes
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the fields set above into
                    // the dialog, so they must be set before this call.
                    showDialog(2); // Track Info dialog
                    isTrackInfoChanged(trackInfoItem.url);
                }
            });
        }
    }

    /**
     * Set the ringtone from an item in the list to the specified ringtone type.
     * @param itemIndex Index of the item in the list to set
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        // Checks run in order and each failure shows a toast and stops: no mounted storage, no
        // playlist, no item at the index, a live stream, or a ringtone request on a device without
        // a phone radio. The remaining case sends the track, the playlist folder and the sound
        // type to SetRingtoneService.
        boolean haveExternalStorage = isExternalStorageMounted();
        if (haveExternalStorage) {
            AudioItem ringtoneItem = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (playlist.isValidIndex(itemIndex)) {
                ringtoneItem = playlist.getItem(itemIndex);
            }
            if (ringtoneItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (ringtoneItem.streamType.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
            intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the current time text.
     */
    private void setCurrentTimeText(String currentTime) {
        // Looked up on first use and cached; a layout without the view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Set the total time text.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is set before the view check, so the saved text stays right even with no title
     * view; the view is looked up again after onStop or playTrackAt has dropped it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the paused blink and makes the time visible again; with no cached time view nothing
     * happens, the blink runner included.
     */
    private void hideSeekBarText() {
        // Stop blinking and show the current time text
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag makes repeated starts post the runnable only once; hideSeekBarText calls
     * stop to end it.
     */
    private void startBlinkRunner() {
        if (blinkRunner != null) {
            DelayedRunnable runner = blinkRunner;
            if (!runner.running) {
                runner.handler.postDelayed(runner.runnable, runner.delayMillis);
                runner.running = true;
            }
        }
    }

    /**
     * Yields audio_event: Audio lowercased, then _event appended.
     */
    private static String getPlaylistBroadcastAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the playlist file, passing maxAge in milliseconds;
     * PlaylistManagerReceiver handles the answer.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.action.LOAD", null, this, Audio295632_PlaylistManager.class);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.extra.FILENAME", "Audio295632_playlist.json");
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A fresh playlist with this screen's key, source, modes and owner is set as the manager's
     * current playlist before the request. The request names the four track arrays and the file to
     * save afterwards; the refresh spinner runs until PLAYLIST_EXPANDED or an expand error
     * arrives.
     */
    private void startExpandPlaylist() {
        Intent intent = new Intent("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio295632_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio295632/playlist_0";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleModeSetting();
        playlistExpander.repeatMode = getRepeatModeSetting();
        playlistExpander.ownerName = getClass().getName();
        Playlist expandPlaylist = playlistExpander.build();
        Audio295632_PlaylistManager.setCurrentPlaylist(expandPlaylist);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295632_track_files);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295632_track_titles);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295632_track_descriptions);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295632_track_types);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.extra.FILENAME", "Audio295632_playlist.json");
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved position. With a playlist and a bound service it also consumes a waiting autoplay
     * request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // The track plays when the service is active, or when it is paused on another
                // playlist; the index is cleared either way.
                boolean fromThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused()) && (!fromThisPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean fromThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused()) && (!fromThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist's current index first, so even without a service the selection follows
     * the tap. The adapter must have an item at the index and the service must be bound, else
     * nothing plays. The cached title view is dropped afterwards so the next title update finds
     * the view again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        // With the service not yet bound, the same play intent is used to bind, and
        // onServiceConnected finishes the control setup.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateServiceState();
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * item path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Lines the new playlist up with the service before it is shown. When the shown playlist
     * differs from the service's and the service's matches the new one, the service's current
     * track is located in the new list and made current; the player state is copied and the new
     * playlist is handed to the service.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // The same object counts as the same playlist; otherwise every listed field must
                // be equal, and a null current playlist counts as different.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equal(servicePlaylist.ownerName, current.ownerName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.trackTypes, current.trackTypes)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.originalItems, current.originalItems)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A differing playlist that the service's does not match returns before
                    // setPlaylist, so the service keeps what it holds.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The index is searched again when the service has none or its item at that
                    // index is not the one playing.
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                String currentUrl = currentItem.url;
                                if (newPlaylist.items != null && currentUrl != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentUrl.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A -1 from a failed search fails isValidIndex and leaves the new playlist's
                    // own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that brings cache records in line with the files on storage and the player,
     * then redraws the list when anything changed; onStop cancels it and the loops check
     * isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio295632 activity;

        /**
         * With a bound audio service it also keeps the PLAYING, STREAMING and PAUSED marks on the
         * right row; without one it only repairs pinned and downloaded records. Returns whether
         * any record changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage counts too, since files are only checked for existence here.
                boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean isConnected = ConnectivityChecker.isConnected();
                AudioItem playlistItem;
                if (activity.audioService != null) {
                    boolean fromThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The service's item is compared only when the service plays this playlist;
                    // otherwise AudioItem.empty() takes its place.
                    AudioItem currentItem = fromThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.getSize();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean isCurrentItem;
                            if (currentItem != null && playlistItem.url != null && currentItem.url != null) {
                                // URLs are compared after AudioItem.normalizeUrl and without
                                // regard to case.
                                isCurrentItem = AudioItem.normalizeUrl(playlistItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrentItem = false;
                            }
                            // Only records for which the cache service's isItemDownloading returns
                            // true are reconciled.
                            if (activity.audioCacheService.isItemDownloading(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // A pinned record whose file is gone loses its pin. An unpinned
                                // DOWNLOADED record is pinned when its file exists and reset to
                                // NONE when it does not.
                                if (item.pinned) {
                                    boolean fileExists = isExternalStorageMounted && activity.cacheFileExists(item.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        dataChanged = true;
                                    }
                                } else if (item.state == CacheItem.State.DOWNLOADED) {
                                    boolean fileExists = isExternalStorageMounted && activity.cacheFileExists(item.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.State itemState = item.state;
                                // A QUEUED record is restarted while a connection exists, unless
                                // the track cannot be downloaded or is live. A PLAYING or
                                // STREAMING mark on any row other than the service's current item
                                // of this playlist becomes STOPPED.
                                if (isConnected && itemState == CacheItem.State.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.streamType.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(playlistItem.url);
                                    }
                                } else if ((itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING) && (!fromThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.State.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other player state its record
                            // is left as it is.
                            if (fromThisPlaylist && isCurrentItem) {
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, newState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Same pin repair as above, without touching play states.
                    int size = activity.playlist.getSize();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            if (activity.audioCacheService.isItemDownloading(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.pinned) {
                                    boolean fileExists = isExternalStorageMounted && activity.cacheFileExists(item.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    if (item.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = isExternalStorageMounted && activity.cacheFileExists(item.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // See if the data has changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // A false result, meaning nothing changed, skips the redraw, and so does a
                // cancelled task.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * MetadataListener and TrackInfoListener each keep the track a fetch was for and pass the
     * result to showTrackInfo together with it.
     */
    private class MetadataListener implements TrackInfoTask.Listener {
        private final AudioItem item;

        MetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(TrackMetadata metadata) {
            showTrackInfo(item, metadata);
        }
    }

    private class TrackInfoListener implements TrackInfoTask.Listener {
        private final AudioItem item;

        TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(TrackMetadata metadata) {
            showTrackInfo(item, metadata);
        }
    }

    /**
     * Opens the track info dialog with empty metadata, so only the title and description show.
     */
    private class TrackInfoErrorRunnable implements Runnable {
        private final AudioItem item;

        TrackInfoErrorRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Closes the progress dialog when it is prepared with no track waiting for info.
     */
    private class NoPendingTrackRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(3); // Progress dialog
        }
    }

    /**
     * Each run flips the time text between visible and invisible; startBlinkRunner posts it and
     * hideSeekBarText stops it.
     */
    private DelayedRunnable blinkRunner = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Make the current time text blink while paused.
                if (seekBarTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                seekBarTextVisible = !seekBarTextVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. A position of -1 resets the time to 0:00 and
     * passes -1 to setProgress, which ProgressBar clamps to its minimum. The chain ends as soon as
     * the service is not playing or the service or seek bar is gone.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Completes the cache service binding: selects the shared cache map, merges this playlist's
     * own map into it, then starts CacheSyncTask to repair the rows.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Select the shared cache map, saving the previously selected one first.
            String cacheMapFile = "audio_cache.dat";
            // If a differently named map is selected, it is stored and saved to its file before
            // the shared one replaces it. With no current file name the shared map is selected
            // with true as the second argument; with no map at all, with false.
            AudioCacheService cacheService = audioCacheService;
            if (cacheMapFile.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheMapFile.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile != null && cacheService.currentFile.length() > 0) {
                            AudioCacheService.putCacheMap(cacheService.currentFile, cacheService.cacheMap);
                            // Save the current map before we replace it...
                            cacheService.saveCacheFile(cacheService.currentFile);
                            cacheService.selectCache(cacheMapFile, false);
                        } else {
                            cacheService.selectCache(cacheMapFile, true);
                        }
                    }
                } else {
                    cacheService.selectCache(cacheMapFile, false);
                }
            }
            // Merge the playlist-specific cache map into the shared one.
            String playlistCacheFile = "Audio295632_cache.dat";
            // This playlist's own cache file is handed to AudioCacheLoader to merge and then
            // delete, unless AudioCacheService.isNotFound reports it or it is already the current
            // file.
            if (playlistCacheFile.length() > 0) {
                if (!AudioCacheService.isNotFound(cacheService, playlistCacheFile)) {
                    if (!playlistCacheFile.equals(cacheService.currentFile)) {
                        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME", playlistCacheFile);
                        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }
                }
            }
            // Bring the rows in line with the cache and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's playlist and services, so the reference is set before
            // execute.
            cacheSyncTask.activity = Audio295632.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag so the next onStart binds again.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }

    };

    /**
     * The save intent carries only the file name; the shown playlist is set as the manager's
     * current playlist just before the service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.action.SAVE", null, this, Audio295632_PlaylistManager.class);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.extra.FILENAME", "Audio295632_playlist.json");
        Audio295632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service holds a playlist matching the shown one, whatever its player state;
     * false without a service or playlist. Most controls and broadcasts act only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Rebuilds the control block from the service. The seek bar is looked up on every call since
     * onStop drops it, and without it nothing is updated. When the service is absent or on another
     * playlist, everything resets to zero time, a disabled bar and no_track.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideSeekBarText();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // With a loaded track the bar's maximum is the duration and its progress the position; -1
        // from either reads as 0:00. The title is filled in only when none is shown yet, so an
        // error or status text stays.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTitle());
            }
            int pos = audioService.getPosition();
            String currentTime = "";
            if (pos != -1) {
                seekBar.setProgress(pos);
                currentTime = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);
            int duration = audioService.getDuration();
            String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(totalTime);
            // The once-a-second updater is started only while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on every call, replacing the one before.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service plays this playlist; the time
                // text follows the thumb either way.
                if (fromUser && (audioService != null)) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The final button state comes from the service, filtered again through
        // isPlayingCurrentPlaylist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored settings each time the
     * menu opens; a repeat mode outside the switch checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share entry becomes an always-visible action or is removed. The refresh entry exists
     * only while needRefreshAction holds, and its reference is kept so the spinner can replace it;
     * a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before rebuilding the playlist from resources, so
            // refreshPlaylistView can scroll back.
            case R.id.refresh:
                saveListPosition();
                startExpandPlaylist();
                getPlaylistBroadcastAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat entries are consumed only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Share text, in order of preference: listening_to with the service's current title
            // plus its URL when the item shows URLs; the label of the playlist's current item;
            // listening_to with this screen's title.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getTitle();
                    if (
                          currentTrackTitle != null &&
                            currentTrackTitle.length() > 0 &&
                            !currentTrackTitle.equals(getString(R.string.no_track))
                        ) {
                        shareText = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String titlePlaceholder = ActivityTitles.getTitle(this, activityIndex);
                    shareText = getString(R.string.listening_to, titlePlaceholder);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info dialog built on audio_track_info, 3 the
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both end showingTrackInfo, so onPrepareDialog and the
                        // saved state no longer treat the dialog as shown.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the running fetch and its pending item; with no task
                        // running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3); // Progress dialog
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. This runs on
     * every show, including the re-show of managed dialogs after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo holds and the view exists. Each optional
                // section shows its heading, rule and text only when its text is non-empty and is
                // hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View view = null;
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows track_has_no_title.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll the view to trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted to the view so it runs after the current
                                // work on the UI thread, restoring the position saved in
                                // onSaveInstanceState, or 0 for a fresh dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 starts the fetch for pendingTrackInfoItem; with none waiting,
            // NoPendingTrackRunnable closes the dialog.
            case 3: // Progress dialog
                // Start the pending track information request, if any.
                if (pendingTrackInfoItem != null) {
                    AudioItem item = pendingTrackInfoItem;
                    // Live streams ask for the stream's metadata page, unless this URL last
                    // returned a bad page, in which case the dialog opens at once with empty
                    // metadata.
                    if (item.streamType.isLiveStream()) {
                        // For live streams, fetch the stream metadata unless
                        // this URL last returned a bad page
                        boolean trackInfoChanged = isTrackInfoChanged(item.url);
                        if (!trackInfoChanged) {
                            showTrackInfo(item, TrackMetadata.empty());
                        } else {
                            pendingTrackInfoItem = item;
                            // A page that fails keeps the address in lastBadMetadataUrl, then
                            // StreamMetadataErrorToast closes the progress dialog with its message.
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new StreamMetadataListener(this, item), new StreamMetadataErrorToast(this));
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(item.url);
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoDialogCallback trackInfoListener = new TrackInfoDialogCallback(this, item);
                        String path;
                        // Assets are opened by path, prefixed with the playlist folder when one is
                        // set: folder audio and url a.mp3 give audio/a.mp3. A failed open drops
                        // the task and posts TrackInfoFallback for the track.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                path = item.url;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                assetTrackInfoTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Other tracks are read from their URL by TrackInfoFetchTask.
                            TrackInfoFetchTask trackInfoFetchTask = new TrackInfoFetchTask(trackInfoListener);
                            trackInfoTask = trackInfoFetchTask;
                            trackInfoFetchTask.execute(item.url);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new NoPendingTrackRunnable());
                }
                break;
        }
    }

    /**
     * Continues a ringtone request once the storage prompt is answered; the first grant result
     * decides, and the track index comes from pendingPermissionItemIndex. Every code, known or
     * not, clears the pending request at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Permission for "set ringtone"
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Permission for "set notification sound"
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Permission for "set alarm sound"
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionItemIndex = -1;
    }

    /**
     * Saves the track info state and refresh flags so onCreate can restore the dialog and spinner;
     * the scroll position is read from the live dialog only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadMetadataUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the screen in this order: inflate the controls, wire the buttons and list, find this
     * screen's index, restore saved state, read the autoplay extra, load or build the playlist
     * unless the manager is busy, then set the volume stream, ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoGetComplete = false;
        setToolbarTitle(R.string.Audio295632_activity_title);
        ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id it declares.
            musicViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicViewStub.inflate();
            // A stub that yields no view is hidden.
            if (musicControlsView == null) {
                musicViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The stop button and the RecyclerView are used without null checks, so the layout must
        // contain both ids.
        findViewById(R.id.stop).setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Matches the full class name against the package plus a dot plus each array entry; for
        // example package p and entry Audio295632 give p.Audio295632. No match leaves -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            int classCount = classNames.length;
            for (int i = 0; i < classCount; ++i) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadMetadataUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending info request means a fetch was running at save time; it selects a
            // zero max age for the load below.
            if (pendingTrackInfoItem != null) {
                trackInfoGetComplete = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // EXTRA_AUTOPLAY_TRACK carries a track to play once the service and playlist are
            // ready; -1 when absent.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still loading or expanding no new request is sent, and its
        // broadcast delivers the playlist instead.
        boolean isPlaylistLoadingOrExpanding = Audio295632_PlaylistManager.isLoadingOrExpanding(this);
        if (!isPlaylistLoadingOrExpanding) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // If we are viewing details or a dialog do not force a
                // fresh load.
                long forceExpand = (showingTrackInfo ||  // Viewing
                                      trackInfoGetComplete
                                   ) ?
                                  0L :
                                  DateUtils.DAY_IN_MILLIS;
                // Max age is 0 while track info is shown or was being fetched, and
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, otherwise.
                startPlaylistLoad(forceExpand);
            } else { // Build the playlist directly from the resources
                // A non-expandable playlist is built at once from the four track arrays with state
                // NOT_EXPANDABLE and shown without any manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio295632/playlist_0";
                playlistExpander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
                Resources res = getResources();
                String[] resourceStrings = res.getStringArray(R.array.Audio295632_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio295632_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio295632_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio295632_track_types);
                playlistExpander.setTracks(resourceStrings, trackTitles, trackDescriptions, trackTypes);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleModeSetting();
                playlistExpander.repeatMode = getRepeatModeSetting();
                playlistExpander.ownerName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else { // Just use the playlist being loaded or expanded
            // On a fresh start the expandable flag is read again; after recreation the saved flags
            // stay. A running expand restarts the spinner.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio295632_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1); // -1 resolves the color from the toolbar theme
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service with a START intent unless bound or already pending, binds the cache
     * service, registers the three receivers once each, then draws the controls from whatever
     * service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.prirovio.mustafaraadalazzawiquranaudio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirovio.mustafaraadalazzawiquranaudio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateServiceState();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the sync task, unbinds both services, unregisters the receivers and drops cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio295632_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the expandable playlist so it can be loaded next time
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is undone too. Both bind flags are reset so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both are looked up again on next use, since setTrackTitle and updateServiceState reload
        // them when null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and the playlist's state and index are saved on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: a stored EXPANDED status expands
        // again, SAVED reloads the file with a one-day max age, and other statuses leave the
        // playlist as it is.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio295632_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                startExpandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and forgets the pending item and service reference;
        // onSaveInstanceState runs earlier, so a pending request has already been saved.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Track info texts: written by showTrackInfo, read by onPrepareDialog, saved and restored
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Track whose info is wanted; set before showDialog(3) and cleared when the info arrives,
     * fails or is cancelled. Non-null in saved state means a fetch should start again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose metadata page last failed; isTrackInfoChanged compares against it to skip
     * refetching. volatile makes a write from another thread visible to the next read here.
     */
    volatile String lastBadMetadataUrl;
    /**
     * True while dialog 2 shows; onPrepareDialog fills it only then, and the flag is saved across
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Private preferences file holding the shuffle and repeat mode names.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.prirovio.mustafaraadalazzawiquranaudio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadShuffleModePref returns SEQUENTIAL when nothing is stored,
     * so the playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleModeSetting, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // A stored name unknown to RepeatMode makes valueOf throw.
            String repeatModeName = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String shuffleModeName = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preferences, default 0, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) becoming 0, plus the
     * playlist's player state name and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Empty or null messages show nothing. One Toast object is reused, with its text replaced on
     * each call.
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
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String permissionMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(permissionMessage)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        alertDialog.show();
    }

    /**
     * Play shows when not playing and pause when playing, where playing counts only if the service
     * holds this playlist. Example: the service plays another screen's playlist, so the play
     * button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a shuffle mode to both the shown and the service playlist, stores it, redraws the
     * indicator and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist;
        // Only reshuffle when the mode is SHUFFLE
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Share the displayed playlist's order when the sizes allow it,
                // otherwise reshuffle the service playlist.
                boolean canShare = playlist != null && playlist.originalItems != null;
                // The shown playlist's originalItems are copied into the service playlist when the
                // service has no items or the same count; otherwise the service reshuffles.
                // Example: 10 and 10 copy, 10 and 12 reshuffle.
                if (servicePlaylist.items != null && servicePlaylist.items.size() > 0 && canShare) {
                    if (playlist.originalItems.size() != servicePlaylist.items.size()) {
                        canShare = false;
                    }
                }
                if (canShare) {
                    servicePlaylist.originalItems = new ArrayList<AudioItem>(playlist.originalItems);
                } else {
                    servicePlaylist.reshuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon tinted with activeControlColor; SHUFFLE keeps the icon and
     * tints it with defaultControlColor, so the tint tells the modes apart.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton playlistModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playlistModeIndicator != null) {
            int filterColor = activeControlColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = activeControlColor;
                    break;
                case SHUFFLE:
                    filterColor = defaultControlColor;
                    break;
                default:
                    filterColor = activeControlColor;
                    playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playlistModeIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            playlistModeIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the shown playlist, redraws the indicator, stores it and
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True when the phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean has = false;
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                has = true;
            }
        } else {
            has = true; // assume they have telephony if we don't know
        }
        return has;
    }

    /**
     * Builds a share line: the title, then artist, album and year in parentheses as present, then
     * the URL when the item shows URLs; without a title just the URL. Example: title T, artist A,
     * year Y give T (A, Y). The result always passes through the listening_to format, an empty
     * label included.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean haveArtist = false;
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                boolean haveAlbum = false;
                String album = item.album;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveYear = false;
                String year = item.year;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    label = title + " (";
                    if (haveArtist) {
                        label += artist;
                        if (haveAlbum) {
                            label += ", " + album;
                        }
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveAlbum) {
                        label += album;
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveYear) {
                        label += year;
                    }
                    label += ")";
                } else {
                    label = title;
                }
                if (item.showsUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                }
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * Only fully mounted storage counts here; read-only storage does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * OFF and ALL_TRACKS show the repeat icon and ONE_TRACK the repeat-one icon. OFF ends tinted
     * with activeControlColor, the other two with defaultControlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView playlistModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (playlistModeIndicator != null) {
            int filterColor = activeControlColor;
            switch (repeatMode) {
                case OFF:
                    playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = activeControlColor;
                    break;
                case ONE_TRACK:
                    playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = defaultControlColor;
                    break;
                case ALL_TRACKS:
                    playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    playlistModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = defaultControlColor;
                    break;
                default:
                    filterColor = activeControlColor;
                    playlistModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    playlistModeIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            playlistModeIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no user grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * -1 resolves the text color from the toolbar theme; with no such theme the old
     * defaultControlColor stays. activeControlColor is a tinted variant from the same theme.
     * Transport buttons and texts get the default color, the shuffle and repeat indicators the
     * active one.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
                defaultControlColor = textColor;
            }
        } else {
            defaultControlColor = textColor;
        }
        activeControlColor = defaultControlColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeControlColor = ThemeUtils.getTintedColor(ThemeUtils.resolveTheme(this, themeResId), defaultControlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultControlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultControlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultControlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultControlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultControlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultControlColor);
        }
    }

    /**
     * Keys in getPlayerPreferences for the repeat and shuffle mode names.
     */
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Intent extra with the track index to autoplay.
     */
    private final static String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * With the refresh item present a ProgressBar replaces it and no spinner waits; without it the
     * request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean fallThrough;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            fallThrough = false;
        } else {
            fallThrough = true;
        }
        progressWhenReady = fallThrough;
    }

    /**
     * Restores the refresh item and clears any waiting spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }
}
