/*
 * Drives the home screen's last list entry through three package-manager setups and checks which
 * intent, if any, it starts. A second test checks that the Glide instance uses the decode format
 * set by the app's Glide configuration. The first test reuses one activity for all three cases,
 * and each tap pops the next started activity from the shadow. The order therefore matters: the
 * store must be added before the market case and removed before the toast case.
 */
package com.mivorio.dev452380.app474854;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's Google Play entry, and Glide loads GlideConfiguration.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketAndGlideTest {

    /** Taps the Google Play entry, the last row of the home screen; returns the activity it starts. */
    private static Intent tapGooglePlay(HomeActivity home) {
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The entry is found by position, count minus one, so it must stay the last row; with the
        // five rows HomeActivityTest expects, that is index 4.
        int last = list.getAdapter().getCount() - 1;
        assertEquals(home.getString(R.string.google_play), list.getAdapter().getItem(last));
        shadowOf(list).performItemClick(last);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void googlePlayEntryOpensTheMarketOrTheWebPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The web and market links share this path, built from the app's own package name.
        String details = "details?id=" + home.getPackageName();

        // No market app: the web page.
        Intent web = tapGooglePlay(home);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://play.google.com/store/apps/" + details, web.getDataString());

        // A store that handles market:// links.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        // The activity must be registered before a filter can be attached to it. With ACTION_VIEW,
        // DEFAULT and the market scheme, the market link resolves, and the screen then starts it
        // instead of the web page.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(store, filter);
        Intent market = tapGooglePlay(home);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://" + details, market.getDataString());

        // Nothing answers at all: a toast.
        shadowOf(home.getPackageManager()).removeActivity(store);
        // With activity checking on, starting an intent that nothing resolves throws instead of
        // being recorded. The screen's failure path then runs: nothing is started and a toast is
        // shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(tapGooglePlay(home));
        assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideAppliesGlideConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is read through reflection after Glide.get has
        // built the instance; PREFER_ARGB_8888 is the value the configuration must have set.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
