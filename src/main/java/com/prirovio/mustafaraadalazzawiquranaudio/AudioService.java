/*
 * Plays a Playlist one track at a time, with a fresh MediaPlayer for each track. Commands come as
 * start intents, which onStartCommand handles on the main thread. Results go out as local
 * broadcasts that the screen listens for: state, track, position, now-playing text and errors. The
 * AudioCacheService map named CACHE_FILE supplies downloaded files to play instead of the network,
 * and the positions to resume from. A PLAY for a playlist the service does not hold fires the
 * request's load intent, and the loaded playlist comes back to the running instance through the
 * static onPlaylistLoaded.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of its playlist with a MediaPlayer, on the intents that
 * getPlayAction() and its siblings name, and broadcasts its state to the screen through
 * LocalBroadcastManager. Screens bind to it through ServiceBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared, and Stopped follows stop and fail;
     * setState copies each state onto the playlist too.
     */
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String PREFIX = "com.prirovio.mustafaraadalazzawiquranaudio.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The cache map the screen selects in AudioCacheService: downloads and track positions. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which loaded playlists are handed to; null when none runs. */
    private static volatile AudioService running;

    /** The track that a PLAY waiting for its playlist plays once the playlist arrives. */
    public int startIndex;
    /**
     * Set by a PLAY that waits for its playlist. It is cleared when the load intent is cancelled,
     * when the awaited playlist starts, or by setAutoStart(false).
     */
    private boolean autoStart;
    private String awaitedPlaylistId;
    /**
     * Main-looper handler: onPlaylistLoaded posts through it, so takePlaylist runs on the same
     * thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * Taken from the last intent that carried PLAYER_TYPE and echoed in every STATE_CHANGED.
     */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same instance.
        return new ServiceBinder<AudioService>(this);
    }

    /** START only starts the service; the other actions control the player. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null; then playerType stays as it was and no action runs.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses, and a track still preparing ignores PAUSE. The position
            // is kept so the track resumes there even after the player is released.
            if (playerState == PlayerState.Playing) {
                player.pause();
                keepPosition(player.getCurrentPosition());
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // PREV and NEXT start a track only when previous() or advance() answers true.
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                startTrack();
            }
        }
        // START_NOT_STICKY: a service killed by the system is not restarted until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing first keeps the current position; running is cleared only if no newer instance
        // has replaced it.
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** Hands a playlist the manager loaded to the running service, which takes it if it plays it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, since running can change on another thread between the check and the post.
        final AudioService service = running;
        if (service != null) {
            service.handler.post(() -> service.takePlaylist(loaded));
        }
    }

    /**
     * Told that the manager expanded base. The base holds none of the expanded tracks, and the
     * screens hand the expanded playlist over, so the service keeps the tracks it has.
     */
    static void onPlaylistExpanded(Playlist base) {
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that PLAY, PREV and NEXT act on; a track already playing plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a PLAY waiting for its playlist still plays startIndex when the playlist arrives. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /** The current track's title, "" when there is none. */
    public String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /** The track playing, paused or last played, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True while a prepared track is playing or paused. */
    public boolean hasTrack() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /** The position in the current track in milliseconds, -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in milliseconds, -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    /** True unless a paused track waits to be resumed: then nothing else should start over it. */
    public boolean isActive() {
        return playerState != PlayerState.Paused;
    }

    /** True when the current track plays from the network rather than from the device. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Moves the current track to position milliseconds. */
    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent broadcast = broadcast("POSITION_CHANGED");
            broadcast.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Sets the repeat mode of the playlist, which the next track advance follows. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays TRACK_INDEX (the current or first track when it is invalid), or resumes it when it is
     * the paused one. For a PLAYLIST_ID the service does not hold, it sends PLAYLIST_LOAD_INTENT
     * and plays the track once the playlist arrives.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: a PLAY for playlist x while the service holds y, or nothing, stores x, the
        // index and autoStart, shows the title and fires the load intent. The track starts later,
        // in takePlaylist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            awaitedPlaylistId = playlistId;
            startIndex = index;
            autoStart = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                sendNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent will never deliver, so the waiting PLAY is dropped.
                autoStart = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // For example, TRACK_INDEX 9 in a five-track playlist, or no index (-1), falls back to the
        // current index.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // Resumes only when the paused track and the requested one have the same address; any
        // other request starts a fresh track.
        if (playerState == PlayerState.Paused && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // index stays -1 when the playlist has no current track either. A manual advance then
        // picks one, and if it cannot, nothing plays.
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.advance(Playlist.TrackAdvance.MANUAL)) {
            return;
        }
        startTrack();
    }

    /** Takes playlist when it is the one playing or the one a PLAY waits for, then plays that PLAY's track. */
    private void takePlaylist(Playlist loaded) {
        // A playlist counts as awaited only while autoStart is still set and its id equals the one
        // the PLAY asked for.
        boolean awaited = autoStart && ObjectUtils.equal(awaitedPlaylistId, loaded.playlistId);
        if (awaited || loaded.matches(playlist)) {
            playlist = loaded;
            // With an invalid startIndex the playlist is taken but nothing starts, and autoStart
            // stays set.
            if (awaited && loaded.isValidIndex(startIndex)) {
                autoStart = false;
                loaded.setCurrentIndex(startIndex);
                startTrack();
            }
        }
    }

    /** Starts preparing the playlist's current track; onPrepared then plays it. */
    private void startTrack() {
        // Must run before currentItem is replaced, because releasePlayer keeps the position under
        // the old track's address.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A failing setDataSource, such as a missing asset, stops and reports at once;
            // failures during asynchronous preparation arrive through onError.
            streaming = setDataSource(player, currentItem);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        // Sent only once the source is set, so a failed start sends STATE_CHANGED and ERROR but no
        // TRACK_CHANGED.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        sendNowPlayingText(currentItem.title);
        setState(PlayerState.Preparing);
    }

    /** The downloaded file of item in the selected cache map, or null when it holds none. */
    static File cachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Only a pinned record counts, and only while its file still exists; with no map
        // registered under CACHE_FILE, nothing is cached.
        File file = cache != null && cache.isCached(item.url) ? new File(cache.getItemPath(item.url)) : null;
        return file != null && file.exists() ? file : null;
    }

    /** Keeps position (ms) as where the current track resumes, unless it is a live stream. */
    private void keepPosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Live streams have no position to return to, so theirs is never stored.
        if (cache != null && currentItem != null && !currentItem.streamType.isLiveStream()) {
            cache.setItemIndex(currentItem.url, position);
        }
    }

    /**
     * Points the player at where item plays from: its downloaded file when the cache holds it,
     * the playlist folder in assets/ for an asset, else its URL. Returns true when it plays from
     * the network.
     */
    private boolean setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        // The cache is checked first, so a downloaded on-demand track plays from the device and
        // counts as not streaming.
        File cached = cachedFile(item);
        if (cached != null) {
            player.setDataSource(cached.getPath());
            return false;
        }
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Folder quran and url 001.mp3 give quran/001.mp3; a null or empty folder leaves the
            // url as the path.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            AssetFileDescriptor asset = getAssets().openFd(path);
            try {
                // Offset and length select the asset's bytes within the file the descriptor opens.
                // The descriptor is closed in finally, so it is released whether or not the call
                // succeeds.
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } finally {
                asset.close();
            }
            return false;
        }
        player.setDataSource(item.url);
        return true;
    }

    /** Plays the prepared track from the position the cache keeps for it. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // A track paused at 65000 ms and later started again seeks there first; a stored 0 plays
        // from the start.
        int position = cache != null ? cache.getItem(currentItem.url).index : 0;
        if (position > 0) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /** Plays the track that the repeat and shuffle modes give next, or stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Order matters: releasePlayer stores the end position while the state is still Playing,
        // and keepPosition(0) then overwrites it. So a finished track starts from the beginning
        // next time.
        releasePlayer();
        keepPosition(0);
        // AUTOMATIC lets the playlist's repeat and shuffle modes choose the next track, unlike the
        // MANUAL advance of NEXT.
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call onCompletion
        // and advance.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /** Stops and reports that the current track could not be played. */
    private void fail() {
        // getTitle still reads the failed track after stop, since stop clears the player but not
        // currentItem.
        stop();
        Intent broadcast = broadcast("ERROR");
        broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing, getTitle()));
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Releases the player, keeping the position of a track it held. */
    private void releasePlayer() {
        if (player != null) {
            // Only a playing or paused player has a meaningful position; a player still preparing
            // keeps none.
            if (hasTrack()) {
                keepPosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // Mirrored onto the playlist, so code holding the playlist sees the player's state.
            playlist.playerState = state;
        }
        Intent broadcast = broadcast("STATE_CHANGED");
        broadcast.putExtra(PREFIX + "extra.STATE", state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendNowPlayingText(String text) {
        Intent broadcast = broadcast("NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** A broadcast of PREFIX + "broadcast." + name, in category DEFAULT as the screen listens. */
    private static Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
