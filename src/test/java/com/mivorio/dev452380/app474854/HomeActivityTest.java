/*
 * Checks that the home screen lists five entries and that tapping the fourth, labelled "Radio",
 * starts Audio64718. It then builds that screen from the captured intent and checks that its
 * recycler holds three rows. TestHost.start() runs before each test. TestHost.settle() is called
 * after the screen is built and before its rows are counted.
 */
package com.mivorio.dev452380.app474854;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @Test
    public void listsTheScreensAndOpensOne() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The list is taken as the first child of the content frame, so it must stay the
        // activity's root view; a wrapping layout would make this cast fail.
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Radio", list.getAdapter().getItem(3).toString());
        // Position 3 is zero-based: the fourth row, the same one asserted to read "Radio" above.
        shadowOf(list).performItemClick(3);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio64718.class.getName(), next.getComponent().getClassName());

        // Building from the captured intent starts the screen exactly as the tap requested it.
        Audio64718 screen = Robolectric.buildActivity(Audio64718.class, next).setup().get();
        TestHost.settle();
        android.support.v7.widget.RecyclerView recycler =
                (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
    }
}
