/*
 * Drives the main screen through ScreenDriver's launch, selectInRow, contextMenu and groups
 * helpers and checks what each row context menu entry does, naming entries by their group number.
 * Player state is read from the running AudioService, and cache state from the "audio_cache.dat"
 * cache map. Results such as toasts, dialogs, playback and downloads arrive later, so each check
 * waits for them with runUntil. The host started by ScreenDriver serves the tracks on port 8000.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row context menu's jobs (track info, sounds, downloads), refresh, auto-play and rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenContextMenuTest extends ScreenDriver {
    private static AudioService player() {
        return AndroidHost.service(AudioService.class);
    }

    private static AudioCacheMap cache() {
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    /**
     * Track numbers start at 1, so url(1) belongs to row 0 and url(2) to row 1.
     */
    private static String url(int track) {
        return "http://localhost:8000/audio/track" + track + ".wav";
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.settle();
    }

    private void toasts(int message, Object... args) {
        // The expected text is formatted with the same arguments as the screen would use. The
        // method then waits up to 10 s for the latest toast to show it.
        String text = screen.getString(message, args);
        AndroidHost.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Opens a row's track info and returns the info dialog once it shows. */
    private Dialog trackInfo(int row) {
        // Group 6 is track info. The wait needs both the screen's showingTrackInfo flag and a
        // visible AlertDialog.
        selectInRow(row, 6);
        AndroidHost.runUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so assertions can tell a field that is not shown from one that
        // is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aRowsContextMenuOffersTheEntriesThatFitIt() {
        launch(new Intent());
        // Row 3 is the live stream. It offers 15 where other rows offer 14, and it has neither 11
        // nor 12.
        assertEquals(asList(14, 11, 12, 6, 1, 2, 3, 4), groups(contextMenu(0)));
        assertEquals(asList(15, 6, 1, 2, 3, 4), groups(contextMenu(3)));
        selectInRow(0, 14);
        AndroidHost.runUntil(() -> player().isPlaying(), 10000);
        // Once row 0 is playing through entry 14, its menu gains 16, 17 and 18 ahead of the rest.
        assertEquals(asList(16, 17, 18, 11, 12, 6, 1, 2, 3, 4), groups(contextMenu(0)));
    }

    @Test
    public void trackInfoShowsTagsListenersOrJustTheTitle() throws Exception {
        // Only an artist is registered for track 1, so the album field is expected to be hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url(1)), MediaMetadataRetriever.METADATA_KEY_ARTIST, "A Reciter");
        launch(new Intent());
        Dialog dialog = trackInfo(0);
        assertEquals("A Reciter", text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.album_text));
        clickPositive();
        dialog = trackInfo(4);
        assertEquals("Opening", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        clickPositive();
        // For the live stream row, the dialog adds stream status, and that status must include the
        // bitrate.
        dialog = trackInfo(3);
        assertTrue(text(dialog, R.id.title_text).endsWith("Live Recitation"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 64"));
        clickPositive();
        // A status page that cannot be had is not asked for again.
        host.stop();
        try {
            selectInRow(3, 6);
            toasts(R.string.unable_to_get_track_info);
        } finally {
            startHost();
        }
        dialog = trackInfo(3);
        // With the host back, the dialog shows the station name alone and no stream status,
        // because the status page is not asked for again.
        assertEquals("Live Recitation Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void settingASoundAsksForWriteSettingsThenStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch(new Intent());
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // Denying WRITE_SETTINGS makes setting a sound start with a dialog. Its positive button
        // opens the system write-settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        selectInRow(0, 1);
        clickPositive();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the setting is allowed and the result comes back, storage permission is requested
        // with request code 1. Granting it lets the ringtone be set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidHost.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null, 10000);
        // With permission held, the refusals show their messages.
        selectInRow(3, 3);
        toasts(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound));
        // The menu is built before the phone type changes, so entry 1 is still in it. A menu built
        // afterwards must leave it out.
        ContextMenu menu = contextMenu(0);
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(menu, 1);
        toasts(R.string.unable_to_set_ringtone_on_wifi);
        assertFalse(groups(contextMenu(0)).contains(1));
        // With external storage removed, setting a notification sound is refused with its own
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        selectInRow(0, 2);
        toasts(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound));
    }

    @Test
    public void storagePermissionRationaleComesFirstWhenTheSystemAsksForIt() {
        launch(new Intent());
        // When the system asks for a rationale, an explanation dialog comes before the request,
        // and its positive button requests storage permission with code 2.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        selectInRow(1, 2);
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickPositive();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void downloadDeleteDownloadAndPlayCancelAndRewindOnARow() {
        launch(new Intent());
        selectInRow(1, 12);
        // Entry 12 downloads the row's track. Once cached, the menu shows 19 instead of 11 and 12,
        // and 19 deletes both the cache entry and the file.
        AndroidHost.runUntil(() -> cache().isCached(url(2)), 10000);
        String path = cache().getItemPath(url(2));
        assertTrue(new File(path).exists());
        assertEquals(asList(14, 19, 6, 1, 2, 3, 4), groups(contextMenu(1)));
        selectInRow(1, 19);
        AndroidHost.runUntil(() -> !cache().isCached(url(2)) && !new File(path).exists(), 10000);
        selectInRow(2, 11);
        // Entry 11 on row 2 plays track 3 not as a stream, unlike the streamed tracks seen
        // elsewhere.
        AndroidHost.runUntil(() -> player().isPlaying() && url(3).equals(player().getCurrentItem().url), 10000);
        assertFalse(player().isStreaming());
        selectInRow(0, 12);
        selectInRow(0, 13);
        // Entry 13, chosen right after 12, cancels row 0's download and leaves its cache state
        // CANCELLED.
        AndroidHost.runUntil(() -> cache().getState(url(1)) == CacheItem.State.CANCELLED, 10000);
        idle(1500);
        assertTrue(player().getPosition() > 0);
        selectInRow(2, 18);
        AndroidHost.settle();
        // Idling 1500 ms moves playback forward, and entry 18 on row 2 rewinds it to under 100 ms.
        assertTrue(player().getPosition() < 100);
    }

    @Test
    public void refreshShowsItsBusyIndicatorUntilThePlaylistIsExpandedAgain() {
        launch(new Intent());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the playlist expands again, the refresh item's action view is a ProgressBar. It
        // goes back to null when the expansion is done.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        AndroidHost.runUntil(() -> refresh.getActionView() == null, 10000);
        // After the expansion the list shows seven rows, one more than the six built from the
        // track arrays.
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void launchingWithAutoPlayTrackPlaysThatTrack() {
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        AndroidHost.runUntil(() -> player().isPlaying(), 10000);
        // AutoPlayTrack 1 is a row index, so it plays url(2).
        assertEquals(url(2), player().getCurrentItem().url);
    }

    @Test
    public void rotationBringsBackTheTrackInfoDialogAndTheListPosition() {
        launch(new Intent());
        trackInfo(4);
        list.scrollToPosition(3);
        idle(100);
        // Scrolling to row 3 must move the first fully visible row past 0, otherwise keeping the
        // position would prove nothing.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        controller.recreate();
        showsRows();
        idle(100);
        // After recreate, the list must come back at the same first fully visible row, and the
        // track info dialog for row 4 must be showing again.
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Opening", text(dialog, R.id.title_text));
    }
}
