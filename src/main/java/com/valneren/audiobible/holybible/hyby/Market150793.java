/*
 * Opens the store listing named by a string resource, picking links by build type: an Amazon
 * app-ID pair, an alternative-store link, or a Google Play market URI with a web URL.
 */
package com.valneren.audiobible.holybible.hyby;

import android.content.Context;
import android.widget.Toast;

public class Market150793 {


    public void runIntent(Context fromContext) {
        Context cxt = fromContext.getApplicationContext();
        String sublink = cxt.getResources().getString(R.string.Market150793_sublink);
        if (StoreUtils.isAmazonBuild()) {
            String appID = StoreUtils.extractAppId(sublink);
            // If no app ID can be extracted, a short toast is shown instead of opening anything.
            if (appID.length() > 0) {
                StoreUtils.openLink(fromContext, "amzn://apps/" + appID, "http://www.amazon.com/gp/mas/dl/" + appID);
            } else
                Toast.makeText(fromContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();


        } else if (StoreUtils.isAlternativeStore()) {

            String link = StoreUtils.getAlternativeStoreLink(fromContext, sublink);
            // A null or empty alternative link is silently ignored.
            if (link != null && !link.equals(""))
                StoreUtils.openLink(fromContext, link, link);

        } else {
            String websub;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                websub = "http://play.google.com/store/apps/" + sublink;
            else if (sublink.startsWith("dev?"))
                websub = "https://play.google.com/store/apps/" + sublink;
            else
                websub = "http://play.google.com/store/" + sublink;

            StoreUtils.openLink(fromContext, "market://" + sublink, websub);

        }

    }

}
