/*
 * Opens a store page built from a sublink string resource. Depending on MarketLinks it uses an
 * Amazon app path, an alternate market URL, or a Google Play market URI together with a matching
 * web URL.
 */
package com.mivorio.dev452380.app474854;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1617391151_5fc226dda6 {
    public void runIntent(Context cntxt) {
        Context app = cntxt.getApplicationContext();
        String sublink = app.getResources().getString(R.string.Googleplay_1617391151_5fc226dda6_sublink);

        if(MarketLinks.isAmazonMarket()) {
            String appHandle = MarketLinks.toAmazonPath(sublink);
            // An empty Amazon path shows a toast instead of opening anything.
            if(appHandle.length() > 0) {
                MarketLinks.openMarketLink(cntxt, "amzn://apps/" + appHandle, "http://www.amazon.com/gp/mas/dl/" + appHandle);
            }
            else {
                Toast.makeText(cntxt, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if(MarketLinks.usesAlternateMarket()) {
            String marketUrl = MarketLinks.getAlternateMarketUrl(cntxt, sublink);
            // A null or empty alternate URL does nothing, and no toast is shown.
            if(marketUrl != null && !marketUrl.equals("")) {
                MarketLinks.openMarketLink(cntxt, marketUrl, marketUrl);
            }
        }
        else {
            MarketLinks.openMarketLink(cntxt,
                    "market://" + sublink,
                    (sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink);
        }
    }
}
