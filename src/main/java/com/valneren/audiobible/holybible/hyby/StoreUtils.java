package com.valneren.audiobible.holybible.hyby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Which store this build is for, and opening a store page.
 */
public final class StoreUtils {

    // This build is for Google Play: neither Amazon's store nor another one.
    private static final boolean AMAZON_BUILD = false;
    private static final String ALTERNATIVE_STORE_LINK = null;

    private StoreUtils() {
    }

    public static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    public static boolean isAlternativeStore() {
        return ALTERNATIVE_STORE_LINK != null;
    }

    /**
     * The link to this app's page in the alternative store, its sublink appended.
     */
    public static String getAlternativeStoreLink(Context context, String sublink) {
        return isAlternativeStore() ? ALTERNATIVE_STORE_LINK + sublink : null;
    }

    /**
     * The id in a sublink such as "details?id=com.example.app", or "" when it names none.
     */
    public static String extractAppId(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * Opens the store's own link, else its web page; says so when nothing can open either.
     */
    public static void openLink(Context context, String link, String webLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
