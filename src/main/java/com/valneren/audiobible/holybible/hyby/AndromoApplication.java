/*
 * Application subclass that installs multidex while its base context is attached. On creation it
 * keeps the resources and application context in static fields and forces SettingsHolder,
 * AdManager and StorageHolder to set up early.
 */
package com.valneren.audiobible.holybible.hyby;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

    /**
     * Set only in onCreate, so these are null until the application has been created.
     */
    private static Context appContext;
    private static Resources resources;
    private a analytics;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so that classes in secondary dex files can load during
        // creation.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        analytics = a.a;
        resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so they are created up front.
        SettingsHolder settings1 = SettingsHolder.Instance.INSTANCE;
        // Reads after the first return the already initialized instance, because class
        // initialization happens once.
        SettingsHolder settings2 = SettingsHolder.Instance.INSTANCE;
        SettingsHolder settings3 = SettingsHolder.Instance.INSTANCE;
        SettingsHolder settings4 = SettingsHolder.Instance.INSTANCE;
        AdManager.initialize();

        StorageHolder storage1 = StorageHolder.Instance.INSTANCE;
        StorageHolder storage2 = StorageHolder.Instance.INSTANCE;
    }
}
