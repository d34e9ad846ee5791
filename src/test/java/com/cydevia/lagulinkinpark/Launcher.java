/*
 * Starts the app through AppRunner and builds one text report of the launcher screen, then prints
 * it to standard output. The report holds the action bar title, the title of each list row, the
 * track title with its current and total time, the seek bar's progress and maximum, the play or
 * pause state, and the service's shuffle and repeat modes. The test asserts nothing, so it fails
 * only if a lookup, a cast or the start throws.
 */
package com.cydevia.lagulinkinpark;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (see README): boots the app from its manifest, launches the
 * launcher screen and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        AppRunner runner = new AppRunner();
        Audio498308 screen = runner.start();
        StringBuilder out = new StringBuilder("\n== ").append(screen.getSupportActionBar().getTitle()).append(" ==\n");
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out as children are counted, so rows off screen
        // are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("  ").append(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText()).append('\n');
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        out.append("-- ").append(((TextView) screen.findViewById(R.id.track_title)).getText())
                .append(" [").append(((TextView) screen.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) screen.findViewById(R.id.time_total)).getText())
                .append("] seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                .append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " [play]" : " [pause]")
                .append(" shuffle ").append(runner.audioService.getShuffleMode())
                .append(", repeat ").append(runner.audioService.getRepeatMode()).append('\n');
        System.out.println(out);
    }
}
