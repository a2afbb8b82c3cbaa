/*
 * Launches the screen while a local radio server runs, waits up to 10 seconds for the track list
 * to reach four rows, and checks their titles in order. The server is stopped in a finally block,
 * so a failed assertion still releases its port.
 */
package com.dalvito.simonandgarfunkel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvito.simonandgarfunkel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void screenOpensWithTheShippedTracksListed() throws Exception {
        RadioServer radio = RadioServer.start(RadioServer.DEFAULT_PORT);
        try {
            Audio235156 activity = Host.launch().get();
            // Row views are read from the recycler's first child, not from the recycler itself.
            ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
            // The assertion fails if the count has not reached 4 within the 10000 ms limit, so a
            // partly filled list is never read.
            assertTrue(Host.runUntil(() -> rows.getChildCount() == 4, 10000));
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++) {
                titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
            }
            // The three shipped sounds, then the radio list's stream in place of its entry.
            assertEquals(Arrays.asList("Tone", "Chirp", "Chord", "Localhost Radio"), titles);
        } finally {
            radio.stop();
        }
    }
}
