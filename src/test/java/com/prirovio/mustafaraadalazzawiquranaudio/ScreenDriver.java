/*
 * Base for the screen tests. One AudioHost on port 8000 serves every test of a class. Each test
 * launches Audio295632 through Robolectric with the audio cache reset, and after each test the
 * activity goes through pause, stop and destroy. Subclasses must call launch first, because it
 * fills controller, screen and list, and every menu and text helper reads those fields.
 * contextMenu builds a row's menu the way a long press does, groups lists the group ids of its
 * items, and select finds an item by group id and passes it to the screen's context-item or
 * options-item handler.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AudioHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the screen as a user does, against the audio host stand-in on port 8000, for the screen
 * tests: launch, row context menus, menu items, and leaving the screen after each test.
 */
abstract class ScreenDriver {
    static AudioHost host;
    ActivityController<Audio295632> controller;
    Audio295632 screen;
    RecyclerView list;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new AudioHost(new File("stubs/audiohost/audio-host"), 8000);
        // Allows 61 attempts with a 1000 ms sleep between them, about 60 s in all; if the port is
        // still busy on the last attempt, the IOException is rethrown and the whole class fails.
        for (int tries = 0; ; tries++) {
            try {
                host.start();
                return;
            } catch (IOException busy) { // another run's host: wait for the port
                if (tries == 60) {
                    throw busy;
                }
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /** Launches the screen as the launcher does, with a fresh cache (a new process), until its rows show. */
    void launch(Intent intent) {
        // Clearing the static cacheMaps field makes AudioCacheService start as in a new process,
        // so cache state from an earlier test cannot carry into this launch.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        controller = Robolectric.buildActivity(Audio295632.class, intent).setup();
        showsRows();
    }

    void showsRows() {
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // Waits for an adapter holding exactly 7 rows with at least one row view laid out, which
        // is the row count ScreenTest checks.
        AndroidHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7 && list.getChildCount() > 0, 20000);
    }

    /** Leaves the screen, so its receivers (LocalBroadcastManager is static) miss later tests. */
    @After
    public void leave() {
        // setup() created, started and resumed the activity, so the activity is taken back down in
        // reverse order.
        controller.pause().stop().destroy();
        AndroidHost.settle();
    }

    /** The context menu of a row, as a long press builds it. */
    ContextMenu contextMenu(int row) {
        // The row is scrolled into view and the main looper idled so that a view holder exists at
        // that position; findViewHolderForAdapterPosition gives null for a row that is not laid
        // out.
        list.scrollToPosition(row);
        idle(100);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the menu through the row view's own context-menu listener, as a
        // long press would.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    static List<Integer> groups(ContextMenu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    void select(ContextMenu menu, int group) {
        // indexOf takes the first item with that group id; a group missing from the menu gives -1,
        // so the group must be present.
        screen.onContextItemSelected(menu.getItem(groups(menu).indexOf(group)));
    }

    void selectInRow(int row, int group) {
        select(contextMenu(row), group);
    }

    /** Selects an item of the options menu. */
    void select(int item) {
        // Looks the item up in the options menu that Robolectric recorded for the activity, which
        // setup() created.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(item));
    }

    static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
