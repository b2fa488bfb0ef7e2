/*
 * Drives the whole app once under Robolectric and writes a PNG of each view. Preferences point the
 * weather URL at a local HTTP server. Coarse location is granted and a London network fix is
 * simulated. Two widgets are placed with Host, which runs whatever services their providers start,
 * and finishTasks waits for background work and its main-thread results before the widget images
 * are saved. The activity is then launched and waited on until its face is set up. Finally a
 * wallpaper engine draws one frame onto a 320 by 470 bitmap.
 */
package com.peltera.watchface.mysticebony;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.peltera.watchface.mysticebony.watchface.LiveWallpaperService;
import com.peltera.watchface.mysticebony.widgets.ClockWidgetLarge;
import com.peltera.watchface.mysticebony.widgets.ClockWidgetSmall;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import openweather.OpenWeatherStub;

/**
 * Starts the app with Robolectric as its host: the weather stand-in answers for London, a large
 * and a small widget are placed as a launcher would, the app screen is launched and the live
 * wallpaper draws a frame; what each shows is written to target/*.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        // Port 0 lets the system choose a free port, which is read back when building weatherUrl.
        HttpServer weather = OpenWeatherStub.start(0, Path.of("stubs/weather/places.csv"));
        SharedPreferences sharedPrefs = app.getSharedPreferences("MysticEbony_Prefs", Context.MODE_PRIVATE);
        sharedPrefs.edit().putBoolean("isWeatherSwitch", true)
                .putString("weatherUrl", "http://127.0.0.1:" + weather.getAddress().getPort() + "/data/2.5/weather")
                .putString("weatherApiKey", "stand-in").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location london = new Location(LocationManager.NETWORK_PROVIDER);
        london.setLatitude(51.5);
        london.setLongitude(-0.1);
        // Setting the time to now makes this fix the newest one that lastKnownLocation picks.
        london.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(london);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int large = host.placeWidget(ClockWidgetLarge.class);
        int small = host.placeWidget(ClockWidgetSmall.class);
        // Both placements are done before the wait, so the widget views read next already reflect
        // the weather fetch and redraw.
        host.finishTasks();
        save(Host.shown(widgets.getViewFor(large)), "widget_large");
        save(Host.shown(widgets.getViewFor(small)), "widget_small");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.awaitFaceSetup(sharedPrefs);
        save(Host.shown(activity.findViewById(R.id.face)), "app");

        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        SurfaceHolder surface = Host.surfaceHolder(screen);
        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        engine.onCreate(surface);
        engine.onSurfaceChanged(surface, 0, screen.getWidth(), screen.getHeight());
        // This draws the first frame. The drawFrame call from onSurfaceChanged returned at once
        // because visible was still false.
        engine.onVisibilityChanged(true);
        save(screen, "wallpaper");
        // onDestroy clears "isWallpaperActive" and stops the redraw chain before the server stops.
        engine.onDestroy();
        weather.stop(0);
    }

    private static void save(Bitmap bitmap, String name) throws IOException {
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + name + ".png");
    }
}
