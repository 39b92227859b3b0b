/*
 * Opens store links through VIEW intents: the market URI when some app resolves it, else the web
 * URL. This flavour answers false to both market checks and null for the alternate URL.
 * toAmazonPath rewrites a Play sublink into the Amazon form.
 */
package com.mivorio.dev452380.app474854;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Market links for the Google Play flavour: no Amazon store and no alternate market.
 */
public class MarketLinks {

    static boolean isAmazonMarket() {
        return false;
    }

    static boolean usesAlternateMarket() {
        return false;
    }

    /**
     * Turns a Play sublink "details?id=pkg" into the Amazon path "android?p=pkg", or "" when it has
     * no package.
     */
    static String toAmazonPath(String sublink) {
        // "details?id=" is 11 characters: "details?id=com.x" becomes "android?p=com.x", and any
        // other sublink gives "".
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring(11) : "";
    }

    static String getAlternateMarketUrl(Context context, String sublink) {
        // Always null in this flavour.
        return null;
    }

    /**
     * Opens the market URI when an app handles it, else the web URL. A toast tells when neither
     * can be opened.
     */
    static void openMarketLink(Context context, String primaryUri, String fallbackUrl) {
        Intent intent = viewIntent(context, primaryUri);
        // No activity resolves the market URI, so the web URL is tried without checking it first.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = viewIntent(context, fallbackUrl);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when the fallback URL has no handler either.
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
