/*
 * Checks the app screen under Robolectric, sharing the app's preference file. launch resets
 * "drawWatchfaceSetup", builds the activity through resume and waits until its face is set up. The
 * first test checks that an animated face changes within 30 ms of looper time and stops changing
 * once paused. The second changes the default time zone, sends a broadcast and compares a crop of
 * the digital time. tearDown restores the JVM default zone that the tests change.
 */
package com.peltera.watchface.mysticebony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences sharedPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("MysticEbony_Prefs", Context.MODE_PRIVATE);
    private final TimeZone defaultZone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private View face;

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void launchShowsTheLiveFaceUntilPaused() throws Exception {
        sharedPrefs.edit().putBoolean("isAnimated", true).commit();
        launch();
        Bitmap shown = Host.shown(face);
        // The width must equal the display's smaller side that MainActivity passed as the face
        // size, which is 320 here.
        assertEquals(320, shown.getWidth());
        // >>> 24 keeps only the alpha byte, so 0xFF means the centre pixel is fully opaque.
        assertEquals(0xFF, shown.getPixel(160, 160) >>> 24);

        Bitmap frame = shown.copy(Bitmap.Config.ARGB_8888, false);
        // Advancing the main looper 30 ms must yield a different picture while "isAnimated" is
        // set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        assertFalse(frame.sameAs(Host.shown(face)));

        controller.pause();
        frame = Host.shown(face).copy(Bitmap.Config.ARGB_8888, false);
        // Ten times that interval after pause must still leave the same picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(frame.sameAs(Host.shown(face)));
    }

    @Test
    public void timeZoneChangeMovesTheDigitalTimeUnlessAZoneIsChosen() throws Exception {
        // Only the digital hours and minutes are left to change between frames.
        sharedPrefs.edit().putBoolean("isAnalogSwitch", false).putBoolean("isArmyTimeSwitch", true).commit();
        // Starting from UTC gives a known zone; Kiritimati is UTC+14, so its hour differs.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        launch();
        assertTrue(digitalTimeChangesWithTheZone("Pacific/Kiritimati"));

        // The first activity is fully destroyed before the relaunch, so one face remains to read
        // "digitalTimeZoneSelectedId".
        controller.pause().stop().destroy();
        // With a zone chosen, changing the default zone must leave the digital time unchanged,
        // which assertFalse below checks.
        sharedPrefs.edit().putString("digitalTimeZoneSelectedId", "Asia/Tokyo").commit();
        launch();
        assertFalse(digitalTimeChangesWithTheZone("America/New_York"));
    }

    private void launch() throws InterruptedException {
        sharedPrefs.edit().putBoolean("drawWatchfaceSetup", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        face = controller.get().findViewById(R.id.face);
        Host.awaitFaceSetup(sharedPrefs);
    }

    /** The hours and minutes, left of the seconds, before and after the zone changes. */
    private boolean digitalTimeChangesWithTheZone(String zone) throws InterruptedException {
        int second = Calendar.getInstance().get(Calendar.SECOND);
        // At second 58 this sleeps 3 s, landing one second into the next minute, so a rollover
        // cannot cause the difference.
        if (second > 55) { // a new minute would change the time by itself
            Thread.sleep((61 - second) * 1000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        Bitmap before = Bitmap.createBitmap(Host.shown(face), 90, 150, 120, 30);
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        controller.get().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(Intent.EXTRA_TIMEZONE, zone));
        // One 30 ms looper step gives the face a chance to redraw after the broadcast before the
        // crop is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        return !before.sameAs(Bitmap.createBitmap(Host.shown(face), 90, 150, 120, 30));
    }
}
