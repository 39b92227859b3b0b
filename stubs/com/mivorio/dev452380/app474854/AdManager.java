// Stand-in for the ad service: it shows no ads.
package com.mivorio.dev452380.app474854;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /**
     * Shows no ad; the layout stays empty.
     */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void onRestart() {
    }
}
