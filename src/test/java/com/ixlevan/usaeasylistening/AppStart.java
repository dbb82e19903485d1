/*
 * Drives the app without a device. It builds the launcher and prints its rows, opens the chosen
 * station screen, then prints that screen's tracks and what is playing. AppHost is created first,
 * so the station server, the player shadow and the AudioService binding exist before any activity
 * starts. Its waitUntil loop runs the started services and the main looper while the playlist
 * loads and playback begins.
 */
package com.ixlevan.usaeasylistening;


import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app (README: "Start"): starts the launcher, prints what it
 * shows, opens a station (-Dstation=N, the launcher's row, default 0) and prints its screen.
 * Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        System.out.println("== launcher: " + list.getAdapter().getCount() + " stations");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + i + ": " + list.getAdapter().getItem(i));
        }
        // Integer.getInteger returns 0 when the station property is absent or not a number. A row
        // past the end returns after the launcher list is printed.
        int row = Integer.getInteger("station", 0);
        if (row >= list.getAdapter().getCount()) {
            return;
        }
        // openFromLauncher clicks the row and builds whichever activity the click started, so the
        // screen's class comes from the launcher's intent.
        Activity screen = host.openFromLauncher(launcher, row).get();
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioService player = host.service(AudioService.class);
        // The track list and playback start in background work, so printing waits until the
        // adapter has rows and the service is playing. The result of waitUntil is not checked.
        host.waitUntil(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 0 && player.isPlaying());
        System.out.println("== " + screen.getTitle() + ": " + tracks.getAdapter().getItemCount() + " tracks");
        AudioListAdapter adapter = (AudioListAdapter) tracks.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println("  " + i + ": " + item.title + " - " + item.description + " (" + item.uri + ")");
        }
        System.out.println("  now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + " [" + player.getPlaybackState() + "]");
    }
}
