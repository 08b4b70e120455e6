package com.valneren.audiobible.holybible.hyby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import contentserver.ContentServer;

/**
 * The phone's part in a test: the content server on this machine, mounted storage, media
 * that plays for a minute, and the services that the app starts and binds, run as Android would run them.
 * A test holds it as a rule: the server runs for the test.
 */
final class Device extends ExternalResource {

    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    private HttpServer server;

    Device() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work runs at once, so that a test sees its result when it returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @Override
    protected void before() throws IOException {
        server = ContentServer.start(new File("stubs/content"), ContentServer.PORT);
    }

    @Override
    protected void after() {
        stopServer();
    }

    void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Opens a launcher row's screen, as a tap on it would. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, int row) throws Exception {
        Activity launcher = LauncherTest.startLauncher();
        ListView list = (ListView) launcher.findViewById(R.id.dashboard_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    /** Runs what the app started until nothing is left, delivering broadcasts on the way. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service == AudioCacheService.class) {
                // Robolectric lists the bind intent (no action) with the started ones.
                if (intent.getAction() != null) {
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else if ((intent.getAction() != null) && intent.getAction().endsWith(".action.CANCEL")) {
                // A cancel is marked as it arrives, in onStartCommand, then takes its turn on the
                // worker's thread.
                IntentService worker = Robolectric.buildService((Class<? extends IntentService>) service, intent).create().get();
                worker.onStartCommand(intent, 0, 1);
                shadowOf(workerLooper(worker)).idle();
            } else {
                // The worker's own thread, run here so that the test sees each result in order.
                Object worker = Robolectric.buildService((Class<? extends IntentService>) service, intent).create().get();
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            }
        }
    }

    /** The thread on which an IntentService handles what it is sent, one intent at a time. */
    static Looper workerLooper(IntentService worker) throws Exception {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(worker);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
