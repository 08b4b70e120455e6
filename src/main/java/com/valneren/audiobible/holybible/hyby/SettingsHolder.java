package com.valneren.audiobible.holybible.hyby;

/**
 * The app's settings singleton, created on first use.
 */
public final class SettingsHolder {

    private SettingsHolder() {
    }

    public static final class Instance {
        public static final SettingsHolder INSTANCE = new SettingsHolder();
    }
}
