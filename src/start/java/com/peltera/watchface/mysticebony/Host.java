package com.peltera.watchface.mysticebony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The parts of Android that Robolectric leaves out and the app needs: started services, which
 * Robolectric only records, are run here one instance a class, created at their first start and
 * destroyed once they stop themselves; each widget provider is enabled at its first widget and
 * disabled at its last; and a wallpaper gets a surface that draws on a bitmap.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> enabledProviders = new HashSet<>();
    private int startId;

    /**
     * Places a widget as a launcher would. Robolectric enables only the first provider that gets
     * a widget; Android enables each one.
     */
    public int placeWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        // This is read before placing, because Robolectric itself enables a provider only when
        // none had widgets.
        boolean enabledByRobolectric = enabledProviders.isEmpty();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, R.layout.widget);
        // add returns false for a provider that is already enabled, so later widgets of it send no
        // broadcast.
        if (enabledProviders.add(provider) && !enabledByRobolectric) {
            broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, provider);
        }
        runStartedServices();
        return id;
    }

    /** Removes the last widget of provider: Android then disables it. */
    public void removeLastWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        // Dropping the provider lets a later placeWidget enable it again.
        enabledProviders.remove(provider);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, provider);
        runStartedServices();
    }

    private void broadcast(String action, Class<?> provider) {
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, provider)));
        // Idling runs the provider's receiver, which may start services.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void runStartedServices() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(app);
        // Drains the queue, including services that other services start while they run.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // The service is created only with its first intent. Later starts reuse the
                // instance and pass each intent through withIntent.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            // startId rises with every start, as on a device.
            controller.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself is destroyed and dropped, so its next start creates a
            // fresh instance and runs onCreate again.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(name);
            }
        }
    }

    public boolean isRunning(Class<? extends Service> service) {
        return services.containsKey(service.getName());
    }

    /**
     * Waits for the AsyncTasks started so far with execute(), then runs what they left for the
     * main thread, and the services that started.
     */
    public void finishTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
        // every task queued before it. After 30 s the wait gives up without failing.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** Runs the main thread until DrawWatchFace's SetupTask has set "drawWatchfaceSetup". */
    public static void awaitFaceSetup(SharedPreferences sharedPrefs) throws InterruptedException {
        while (!sharedPrefs.getBoolean("drawWatchfaceSetup", false)) {
            // The sleep lets the background setup progress. There is no timeout, so this waits
            // forever if the flag is never set.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The picture that an ImageView, such as a placed widget, shows. */
    public static Bitmap shown(View imageView) {
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    /** A surface whose canvas draws on bitmap. */
    public static SurfaceHolder surfaceHolder(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        return (SurfaceHolder) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
    }
}
