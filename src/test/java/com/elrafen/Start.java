package com.elrafen;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches Audio543118 under Robolectric and prints the tracks that
 * it lists. Not a test: surefire runs it only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // launch() also runs the services the screen starts, so their work is done before the list
        // is read.
        Audio543118 activity = new SystemHost().launch().get();
        ListView tracks = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println(tracks.getItemAtPosition(i));
        }
    }
}
