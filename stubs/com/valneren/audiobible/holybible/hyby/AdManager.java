/*
 * Stand-in for the ad network's manager. Ads are not part of this build: no ad is ever loaded
 * or shown.
 */
package com.valneren.audiobible.holybible.hyby;

public final class AdManager {

    private AdManager() {
    }

    public static void initialize() {
    }
}
