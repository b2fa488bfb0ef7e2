/*
 * Places the large and small clock widgets through Host and reads the bitmaps their views show.
 * The first test tracks the active flags and RefreshService as widgets are removed: the service
 * runs while any widget is placed and stops with the last one. The second shows that a battery
 * broadcast only stores the level, and that the widget redraws with it on the next minute tick.
 */
package com.peltera.watchface.mysticebony.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;

import com.peltera.watchface.mysticebony.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sharedPrefs = app.getSharedPreferences("MysticEbony_Prefs", Context.MODE_PRIVATE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final Host host = new Host();

    @Test
    public void placedWidgetsShowTheFaceAndRemovingOneKeepsTheOther() throws Exception {
        int large = host.placeWidget(ClockWidgetLarge.class);
        int small = host.placeWidget(ClockWidgetSmall.class);
        // Both widgets show a framed face, and the large one is wider.
        Bitmap largeFace = Host.shown(widgets.getViewFor(large));
        Bitmap smallFace = Host.shown(widgets.getViewFor(small));
        assertFaceInFrame(largeFace);
        assertFaceInFrame(smallFace);
        assertTrue(largeFace.getWidth() > smallFace.getWidth());
        assertTrue(host.isRunning(RefreshService.class));

        host.removeLastWidget(ClockWidgetSmall.class);
        // Removing the small widget clears only its own flag and leaves the large face as it was.
        assertFalse(sharedPrefs.getBoolean("isSmallWidgetActive", true));
        assertTrue(sharedPrefs.getBoolean("isLargeWidgetActive", false));
        assertTrue(largeFace.sameAs(Host.shown(widgets.getViewFor(large))));
        assertTrue(host.isRunning(RefreshService.class));

        host.removeLastWidget(ClockWidgetLarge.class);
        // With no widget left, the refresh service stops.
        assertFalse(host.isRunning(RefreshService.class));
    }

    @Test
    public void minuteTickRedrawsWithTheStoredBatteryLevel() throws Exception {
        // Only the phone battery is left on the face, so nothing else changes between draws.
        sharedPrefs.edit().putBoolean("isPhoneSwitch", true).putBoolean("isAnalogSwitch", false)
                .putBoolean("isDigitalSwitch", false).putBoolean("isDateSwitch", false).commit();
        int large = host.placeWidget(ClockWidgetLarge.class);
        Bitmap before = Host.shown(widgets.getViewFor(large));

        // Level 114 of scale 200 is 57%, stored as text.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 114).putExtra(BatteryManager.EXTRA_SCALE, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("57%", sharedPrefs.getString("phoneBattery", null));
        // Storing the level alone does not redraw the widget.
        assertTrue(before.sameAs(Host.shown(widgets.getViewFor(large))));

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // The minute tick redraws it, now showing 57%.
        assertFalse(before.sameAs(Host.shown(widgets.getViewFor(large))));
    }

    /** An opaque face inside the default frame's grey ring, which the layout's own picture lacks. */
    private static void assertFaceInFrame(Bitmap widget) {
        int side = widget.getWidth();
        // The centre is fully opaque, and the point 7% down the middle column is the ring's grey
        // 0xFF8C8C8C.
        assertEquals(255, Color.alpha(widget.getPixel(side / 2, side / 2)));
        assertEquals(0xFF8C8C8C, widget.getPixel(side / 2, (int) (side * .07)));
    }
}
