/*
 * Prints what the screen shows at start. An AudioHost is started on port 8000, Audio295632 is
 * built and taken through create, start and resume by setup(), and the test then waits until the
 * list has an adapter with rows and at least one row view. It prints the action bar title, each
 * playlist row's title and description, the current track's title and times, and the entry names
 * of the visible music controls. It asserts nothing and only serves to show the output.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.AudioHost;

/**
 * The program's start (README's start command; the test command leaves it out): the audio host
 * stand-in serves the track data, Audio295632 is launched through its real lifecycle, run until
 * its playlist shows, and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStart {
    @Test
    public void start() throws Exception {
        AudioHost host = new AudioHost(new File("stubs/audiohost/audio-host"), 8000);
        host.start();
        // The finally stops the host even when the wait or the printing throws, so fixed port 8000
        // is freed for the next run.
        try {
            Audio295632 screen = Robolectric.buildActivity(Audio295632.class).setup().get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            AndroidHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0, 20000);
            System.out.println("Title: " + screen.getSupportActionBar().getTitle());
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + adapter.getItem(i).title + " - " + adapter.getItem(i).description);
            }
            System.out.println("Track: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
            StringBuilder controls = new StringBuilder("Controls shown:");
            ViewGroup bar = screen.findViewById(R.id.music_controls);
            // Only VISIBLE controls are listed; GONE or INVISIBLE ones, such as pause while
            // nothing plays, are left out.
            for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat}) {
                View control = bar.findViewById(id);
                if (control.getVisibility() == View.VISIBLE) {
                    // getResourceEntryName turns the id back into its resource name, for example
                    // indicator_shuffle.
                    controls.append(' ').append(screen.getResources().getResourceEntryName(id));
                }
            }
            System.out.println(controls);
        } finally {
            host.stop();
        }
    }

    private static String text(Audio295632 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
