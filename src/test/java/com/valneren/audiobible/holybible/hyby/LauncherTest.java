/*
 * Robolectric tests of the app's launcher, the activity that the package's launch intent names.
 * startLauncher builds and sets it up the way Android starts an app, and Device.open uses it to
 * reach every section screen. click taps a dashboard row and returns the activity intent the tap
 * started. The tests check the row count and order, a section's target screen, the store entry
 * with its web and toast fallbacks, and the settings screen's fragment.
 */
package com.valneren.audiobible.holybible.hyby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** The app's start as Android does it: the launcher that the manifest names, set up. */
    static Activity startLauncher() throws Exception {
        // The package manager resolves the launcher activity declared in the manifest, so the test
        // follows whatever activity the manifest names.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create, resume and making it
        // visible, so its list is ready to be read.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    private static ListView rows(Activity launcher) {
        return (ListView) launcher.findViewById(R.id.dashboard_list);
    }

    /**
     * The row view comes from the adapter rather than from the laid-out list, and the result is
     * the next started activity, which is null when the tap started none.
     */
    private static Intent click(Activity launcher, int position) {
        ListView list = rows(launcher);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void launcherListsEverySectionThenStoreAndSettings() throws Exception {
        Activity launcher = startLauncher();
        assertTrue(launcher.getApplication() instanceof AndromoApplication);
        ListView list = rows(launcher);
        // There are 43 rows: rows 0 to 40 are sections, row 41 is the store and row 42 is
        // settings.
        assertEquals(43, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio219797_activity_title), list.getAdapter().getItem(0));
        assertEquals(launcher.getString(R.string.Audio221693_activity_title), list.getAdapter().getItem(40));
        assertEquals(launcher.getString(R.string.Market150793_activity_title), list.getAdapter().getItem(41));
        assertEquals(launcher.getString(R.string.settings_activity_title), list.getAdapter().getItem(42));
    }

    @Test
    public void pickingASectionAsksForItsScreen() throws Exception {
        // Row 5 asks for its section's screen by class name.
        Intent started = click(startLauncher(), 5);
        assertEquals("com.valneren.audiobible.holybible.hyby.Audio219898", started.getComponent().getClassName());
    }

    @Test
    public void storeEntryOpensTheStorePage() throws Exception {
        Intent started = click(startLauncher(), 41);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=com.valneren.audiobible.holybible.hyby"), started.getData());
    }

    @Test
    public void storeEntryFallsBackToTheWebPageThenToAMessage() throws Exception {
        Activity launcher = startLauncher();
        // With activity checks on, starting an activity that nothing resolves throws, so the store
        // link and then the web link both fail and the launcher shows its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        click(launcher, 41);
        assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Once a browser is registered for the store's web page, a second tap falls back to that
        // page, because the store link still resolves to nothing.
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.valneren.audiobible.holybible.hyby");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        Intent started = click(launcher, 41);
        assertEquals(web, started.getData());
    }

    @Test
    public void settingsEntryOpensTheSettingsScreen() throws Exception {
        Intent started = click(startLauncher(), 42);
        // The settings intent is built into its activity, which must put its preferences fragment
        // in the content view.
        Activity settings = Robolectric.buildActivity(AndromoPreferencesActivity.class, started).setup().get();
        assertNotNull(settings.getFragmentManager().findFragmentById(android.R.id.content));
        assertTrue(settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof AndromoPreferencesFragment);
    }
}
