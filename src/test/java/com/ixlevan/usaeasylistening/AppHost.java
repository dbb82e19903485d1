package com.ixlevan.usaeasylistening;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * The host's part that Android does and Robolectric leaves to the caller: it runs the services
 * that the app starts (an IntentService on a fresh instance, other services on one instance per
 * class), binds the app to them, tells the media player shadow about the streams, and starts the
 * station server stand-in that the station data point at.
 */
class AppHost {

    static final int STATION_PORT = 8765;
    private static StationServer stationServer;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        startStationServer();
        // every stream and file plays for three minutes and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        bindable(AudioService.class, new Intent("com.ixlevan.usaeasylistening.audio.action.START"));
    }

    static synchronized void startStationServer() {
        if (stationServer == null) {
            try {
                stationServer = new StationServer(STATION_PORT);
                stationServer.start();
            } catch (BindException e) {
                // already running, started by hand (README)
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stops the station server that the tests started, so that nothing answers. */
    static synchronized void stopStationServer() {
        if (stationServer != null) {
            stationServer.stop();
            stationServer = null;
        }
    }

    /** Makes bindService with this action reach the one instance of the service. */
    <T extends Service> T bindable(Class<T> cls, Intent bindIntent) {
        T service = service(cls);
        bindIntent.setComponent(new ComponentName(app, cls));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                bindIntent.getComponent(), service.onBind(bindIntent));
        return service;
    }

    /** @return the one running instance of a (non-intent) service */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Runs every service intent the app has started, until none is left. */
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent)
                        .create().handleIntent().destroy();
            } else {
                service(cls);
                services.get(cls).withIntent(intent).startCommand(0, ++startId);
            }
            idle();
        }
    }

    /** Taps a row of the launcher and starts the station screen it opens. */
    ActivityController<? extends Activity> openFromLauncher(MainActivity launcher, int row) throws ClassNotFoundException {
        shadowOf(launcher.getListView()).performItemClick(row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Records a value of each local broadcast of the given actions, as the app's receivers get them. */
    <T> List<T> recordLocalBroadcasts(Function<Intent, T> value, String... actions) {
        List<T> recorded = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recorded.add(value.apply(intent));
            }
        }, filter);
        return recorded;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started services and the main looper, with a frame's time for layout. */
    void settle() {
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Settles until the condition holds, waiting for background work for up to ten seconds. */
    boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
