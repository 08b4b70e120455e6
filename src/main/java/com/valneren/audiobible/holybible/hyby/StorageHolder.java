package com.valneren.audiobible.holybible.hyby;

/**
 * The app's storage singleton, created on first use.
 */
public final class StorageHolder {

    private StorageHolder() {
    }

    public static final class Instance {
        public static final StorageHolder INSTANCE = new StorageHolder();
    }
}
