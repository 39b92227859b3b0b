/*
 * Runs the shared playlist-screen checks against Audio64718, expecting exactly the three titles
 * below in row order.
 */
package com.mivorio.dev452380.app474854;

import android.support.v7.app.AppCompatActivity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Radio screen: its playlist is built straight from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio64718Test extends PlaylistScreenTestBase {

    @Override
    Class<? extends AppCompatActivity> screenClass() {
        return Audio64718.class;
    }

    @Override
    List<String> titles() {
        return list("Radio chime", "Remote tone", "Radio live");
    }
}
