/*
 * Runs the live wallpaper engine on a 320 by 470 bitmap behind a test surface holder, and reads
 * where the framed face lands. showWallpaper creates the engine once per test, calling onCreate,
 * onSurfaceChanged and onVisibilityChanged in that order. Later calls only store a new placement
 * and let the main looper run 30 ms, so the next frame uses it. framed measures everything on the
 * screen that is not black.
 */
package com.peltera.watchface.mysticebony.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.peltera.watchface.mysticebony.Host;
import com.peltera.watchface.mysticebony.utils.PelteraData;
import com.peltera.watchface.mysticebony.weather.WeatherService;
import com.peltera.watchface.mysticebony.widgets.ClockWidgetLarge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {
    private static final int WIDTH = 320, HEIGHT = 470;
    /** The frame around the face: the face is a 216-pixel square, the frame 1.48 times that. */
    private static final int FRAME = (int) ((int) (WIDTH / 1.48f) * 1.48f);
    private final SharedPreferences sharedPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("MysticEbony_Prefs", Context.MODE_PRIVATE);
    private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final SurfaceHolder surface = Host.surfaceHolder(screen);
    private WallpaperService.Engine engine;

    @Test
    public void placementsPutTheFramedFaceAtTheTopTwoThirdsOrBottom() {
        showWallpaper(2);
        // Placement 2 puts the frame's top 2.5% down, so its centre is near 11.75 + 159.5 = 171.
        assertEquals(HEIGHT * .025f + FRAME / 2f, framed().exactCenterY(), 2);
        assertEquals(WIDTH / 2f, framed().exactCenterX(), 2);
        showWallpaper(3);
        // Placement 3 puts the frame's bottom at 66% of the height, centre near 310.2 - 159.5 =
        // 150.7; placement 1 puts it at 86%, centre near 244.7.
        assertEquals(HEIGHT * .66f - FRAME / 2f, framed().exactCenterY(), 2);
        showWallpaper(1);
        assertEquals(HEIGHT * .86f - FRAME / 2f, framed().exactCenterY(), 2);
        // The centre pixel is coloured, so the face is drawn inside the ring and not just the
        // ring.
        assertTrue((screen.getPixel(WIDTH / 2, (int) framed().exactCenterY()) & 0xFFFFFF) != 0);
    }

    @Test
    public void sizeZeroFollowsTheHomeScreenOffset() {
        showWallpaper(2);
        int centredRight = framed().right;
        engine.onOffsetsChanged(.5f, 0, .5f, 0, -100, 0);
        // With the default size, the frame stays centred whatever the home screen offset.
        assertEquals(centredRight, framed().right);

        // Size 0 is read on the next offset change, and the frame then moves by xPixels, 100 to
        // the left.
        sharedPrefs.edit().putInt("wallpaperSize", 0).commit();
        engine.onOffsetsChanged(.5f, 0, .5f, 0, -100, 0);
        assertEquals(centredRight - 100, framed().right, 1);
    }

    @Test
    public void drawsEveryUpdateTimeWhileVisibleOnly() {
        showWallpaper(2);
        screen.eraseColor(Color.TRANSPARENT);
        // After clearing, 30 ms of main-looper time is enough for a new frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        assertFalse(framed().isEmpty());

        engine.onVisibilityChanged(false);
        screen.eraseColor(Color.TRANSPARENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Once hidden, the engine draws nothing in 300 ms.
        assertTrue(framed().isEmpty());
    }

    @Test
    public void removingTheLastWidgetKeepsTheWeatherThatTheWallpaperShows() throws Exception {
        showWallpaper(2);
        Host host = new Host();
        sharedPrefs.edit().putBoolean("isWeatherSwitch", true).commit();
        new PelteraData(RuntimeEnvironment.getApplication(), "data", "DiaMoND!ThrIlLeR").edit()
                .putLong("weatherLastChecked", System.currentTimeMillis()).commit();
        host.placeWidget(ClockWidgetLarge.class);
        host.removeLastWidget(ClockWidgetLarge.class);
        // The active wallpaper keeps the weather service running after the last widget goes.
        assertTrue(host.isRunning(WeatherService.class));

        engine.onDestroy();
        // Destroying the engine clears the wallpaper's active flag.
        assertFalse(sharedPrefs.getBoolean("isWallpaperActive", true));
    }

    private void showWallpaper(int placement) {
        sharedPrefs.edit().putInt("wallpaperPlacement", placement).commit();
        if (engine == null) {
            engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
            engine.onCreate(surface);
            engine.onSurfaceChanged(surface, 0, WIDTH, HEIGHT);
            engine.onVisibilityChanged(true);
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    /** The bounds of what is drawn over the black screen: the frame's ring and the face. */
    private Rect framed() {
        // Any pixel with a nonzero colour counts, whatever its alpha; the screen starts all zero.
        return DrawWatchFaceTest.bounds(screen, colour -> (colour & 0xFFFFFF) != 0);
    }
}
