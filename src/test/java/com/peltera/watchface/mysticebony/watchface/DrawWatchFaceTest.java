/*
 * Drives the watch face under Robolectric and checks its rules by reading pixels back. Each test
 * writes preferences, then builds a face with render or draws the next frame with draw, and either
 * compares copied bitmaps over fractional areas or counts pixels that match a colour predicate.
 * render creates a new 400-pixel app face and waits for its setup, while draw and digital reuse
 * that face, so they need an earlier render in the same test. widget builds a separate 200-pixel
 * widget face on each call. Preferences set earlier in a test still hold for its later frames.
 */
package com.peltera.watchface.mysticebony.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.widget.ImageView;

import com.peltera.watchface.mysticebony.Host;
import com.peltera.watchface.mysticebony.utils.PelteraData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.IntPredicate;

/**
 * The face's rules, read from its pixels: an app face 400 pixels wide (one source pixel of the
 * art each), or a widget face 200 wide. Areas are fractions of the face: x, y, width, height.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {
    /**
     * At 400 pixels TIME covers x 104, y 176, 156 wide and 48 high; area multiplies all four
     * fractions by the face width.
     */
    private static final float[] TIME = {.26f, .44f, .39f, .12f}, AM_PM = {.64f, .505f, .12f, .05f},
            SECONDS = {.64f, .43f, .12f, .07f}, DIGITAL_COMP = {.27f, .40f, .46f, .20f}, DATE = {.30f, .37f, .40f, .05f},
            WATCH = {.36f, .57f, .13f, .07f}, PHONE = {.51f, .57f, .13f, .07f}, STEPS = {.42f, .66f, .24f, .07f},
            WEATHER_TEXT = {.50f, .28f, .20f, .07f}, WEATHER_ICON = {.39f, .255f, .10f, .10f},
            // The rim's soft edge darkens a little with every frame drawn over the last.
            INSIDE_THE_RIM = {.15f, .15f, .70f, .70f};
    /**
     * Background colour the tests sample at awake pixels such as (296, 104) and (118, 137).
     */
    private static final int NAVY = 0xFF1A2238;
    /**
     * Thresholds leave room for anti-aliased edges: WHITE needs every channel above 240, and RED
     * and GREEN need one strong channel with the others low.
     */
    private static final IntPredicate WHITE = c -> Color.red(c) > 240 && Color.green(c) > 240 && Color.blue(c) > 240;
    private static final IntPredicate RED = c -> Color.red(c) > 150 && Color.green(c) < 80 && Color.blue(c) < 80;
    private static final IntPredicate GREEN = c -> Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sharedPrefs = app.getSharedPreferences("MysticEbony_Prefs", Context.MODE_PRIVATE);
    /**
     * Kept so that tearDown can undo the Locale.setDefault calls a test makes.
     */
    private final Locale defaultLocale = Locale.getDefault();
    /**
     * Set by render, then read by draw and digital.
     */
    private DrawWatchFace face;
    private ImageView imageView;

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void digitalTimeIn12And24HoursWithSecondsOnlyInTheAwakeApp() throws Exception {
        set("isAnalogSwitch", false);
        awayFromTheMinuteEnd();
        // zoneAt picks fixed zones where it is now midnight and noon. Waiting first keeps both
        // frames in one minute, so in 12-hour mode the digits match and only AM/PM differs.
        Bitmap midnight = render(zoneAt(0)), noon = render(zoneAt(12));
        assertTrue(same(midnight, noon, TIME));
        assertFalse(same(midnight, noon, AM_PM));
        assertTrue(count(noon, SECONDS, RED) > 0);
        set("inAmbientMode", true);
        // The ambient preference takes effect on the next frame of the same face, and the widget
        // face draws no red seconds either.
        assertEquals(0, count(draw(), SECONDS, RED));
        assertEquals(0, count(widget(), SECONDS, RED));

        set("inAmbientMode", false);
        set("isArmyTimeSwitch", true);
        Bitmap midnight24 = render(zoneAt(0)), noon24 = render(zoneAt(12));
        // In 24-hour mode 00 and 12 differ, and no AM/PM text is drawn.
        assertFalse(same(midnight24, noon24, TIME));
        assertEquals(0, count(noon24, AM_PM, WHITE));
    }

    @Test
    public void analogHandsFollowTheirOwnTimeZone() throws Exception {
        set("isDigitalSwitch", false);
        awayFromTheMinuteEnd();
        // Digital shows UTC+3, since Etc zone signs are reversed, while the analog hands start at
        // UTC.
        sharedPrefs.edit().putString("digitalTimeZoneSelectedId", "Etc/GMT-3").putString("analogTimeZoneSelectedId", "Etc/GMT+0").commit();
        Bitmap utc = widget();
        sharedPrefs.edit().putString("analogTimeZoneSelectedId", "Etc/GMT-12").commit();
        // UTC+12 is twelve hours ahead, so a 12-hour dial puts the hands where UTC does; UTC+6
        // turns the hour hand half way round.
        assertTrue(utc.sameAs(widget()));
        sharedPrefs.edit().putString("analogTimeZoneSelectedId", "Etc/GMT-6").commit();
        assertFalse(utc.sameAs(widget()));
    }

    @Test
    public void ambientOutlineGrayscaleAndFullColour() throws Exception {
        set("isAnalogSwitch", false);
        Bitmap awake = render();
        // Awake, the sampled pixels show the navy background and a red detail.
        assertEquals(NAVY, awake.getPixel(296, 104));
        assertEquals(0xFFCC0000, awake.getPixel(320, 80));

        set("inAmbientMode", true);
        // Ambient with the default screen mode draws an outline: a black background with grey
        // lines.
        Bitmap outline = render();
        assertEquals(Color.BLACK, outline.getPixel(296, 104));
        assertEquals(0xFF808080, outline.getPixel(328, 72));
        // Screen mode 2 keeps the navy but turns the red white.
        sharedPrefs.edit().putInt("screenMode", 2).commit();
        Bitmap grayscale = render();
        assertEquals(NAVY, grayscale.getPixel(296, 104));
        assertEquals(Color.WHITE, grayscale.getPixel(320, 80));
        // Screen mode 1 keeps the full colours in ambient.
        sharedPrefs.edit().putInt("screenMode", 1).commit();
        assertEquals(0xFFCC0000, render().getPixel(320, 80));

        set("inAmbientMode", false);
        set("isAlwaysAmbient", true);
        // With isAlwaysAmbient the outline is drawn although inAmbientMode is off.
        sharedPrefs.edit().putInt("screenMode", 0).commit();
        assertEquals(Color.BLACK, render().getPixel(296, 104));
    }

    @Test
    public void ambientOutlineDrawsNoSecondHand() throws Exception {
        // The frames compared below are over a second apart, so the minute must not turn in
        // between.
        awayFromTheMinuteEnd();
        render();
        Bitmap awake = draw();
        // Over a second passes, so the second hand moves and the area inside the rim changes.
        Thread.sleep(1100);
        assertFalse(same(awake, draw(), INSIDE_THE_RIM));

        set("inAmbientMode", true);
        draw(); // the first ambient frame leaves its paint changed for the next
        Bitmap ambient = draw();
        Thread.sleep(1100);
        // Two ambient frames a second apart match, so nothing there follows the seconds.
        assertTrue(same(ambient, draw(), INSIDE_THE_RIM));
    }

    @Test
    public void complicationsAreHiddenOnlyInAmbientWhenSwitchedOff() throws Exception {
        set("isAnalogSwitch", false); // no hand then crosses the date plate
        set("isDrawCompsSwitch", false);
        // (118, 137) falls on the date plate; awake, the complications still draw even when
        // switched off.
        assertNotEquals(NAVY, render().getPixel(118, 137));
        set("inAmbientMode", true);
        // In ambient they are hidden while switched off, and drawn in dark grey while switched on.
        assertEquals(Color.BLACK, draw().getPixel(118, 137));
        set("isDrawCompsSwitch", true);
        assertEquals(0xFF303030, draw().getPixel(118, 137));
    }

    @Test
    public void builtInDateBatteryStepsAndWeather() throws Exception {
        set("isAnalogSwitch", false);
        Bitmap plain = render();
        assertTrue(count(plain, DATE, WHITE) > 0);
        set("isDateSwitch", false);
        assertEquals(0, count(draw(), DATE, WHITE));
        // With the date off, its plate goes too and leaves the background.
        assertEquals(NAVY, draw().getPixel(118, 137));

        sharedPrefs.edit().putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true)
                .putString("watchBattery", "42%").putString("phoneBattery", "57%").commit();
        // Each battery value is drawn only in its own area, so changing the phone's leaves WATCH
        // untouched.
        Bitmap batteries = draw();
        sharedPrefs.edit().putString("phoneBattery", "99%").commit();
        Bitmap phoneChanged = draw();
        assertTrue(same(batteries, phoneChanged, WATCH));
        assertFalse(same(batteries, phoneChanged, PHONE));
        sharedPrefs.edit().putString("watchBattery", "77%").commit();
        assertFalse(same(phoneChanged, draw(), WATCH));

        Locale.setDefault(Locale.US);
        sharedPrefs.edit().putBoolean("isStepSwitch", true).putInt("stepsTotal", 12345).commit();
        // The same step count draws differently under the US and German default locales.
        Bitmap us = draw();
        assertTrue(count(us, STEPS, WHITE) > 0);
        Locale.setDefault(Locale.GERMANY);
        assertFalse(same(us, draw(), STEPS));

        // The face reads this stored weather: 50 in Fahrenheit and condition code 32.
        new PelteraData(app, "data", "DiaMoND!ThrIlLeR").edit().putInt("currentTemp", 50).putInt("weatherCondition", 32).commit();
        set("isWeatherSwitch", true);
        Bitmap celsius = render();
        // The Celsius default gives (50 - 32) * 5 / 9 = 10, and the face writes the shown text
        // back to the temp preference.
        assertEquals("10°", sharedPrefs.getString("temp", null));
        set("isCelciusRadio", false);
        Bitmap fahrenheit = render();
        assertEquals("50°", sharedPrefs.getString("temp", null));
        // Only the number follows the unit; the icon follows the condition code, so setting code
        // 44 changes it.
        assertFalse(same(celsius, fahrenheit, WEATHER_TEXT));
        assertTrue(same(celsius, fahrenheit, WEATHER_ICON));
        new PelteraData(app, "data", "DiaMoND!ThrIlLeR").edit().putInt("weatherCondition", 44).commit();
        assertFalse(same(fahrenheit, render(), WEATHER_ICON));
    }

    @Test
    public void thirdPartyTextData() throws Exception {
        set("isDateSwitch", false);
        set("isThirdPartyCompDigital", true);
        // render builds a face with these switches, and the frames below reuse it.
        render();
        // Data is split on underscores: a string with too few fields draws nothing, while seven
        // fields draw the text.
        assertEquals(0, count(digital("false_Hi_there"), DIGITAL_COMP, WHITE));
        assertTrue(count(digital("false_Hi there_x_-1_0_0_false"), DIGITAL_COMP, WHITE) > 0);
        // A last field of true lets long text wrap, so the long sentence's white bounds are over
        // 1.6 times the height of one line.
        int oneLine = bounds(area(digital("false_Quick fox_x_-1_0_0_true"), DIGITAL_COMP), WHITE).height();
        assertTrue(bounds(area(digital("false_The brown fox jumps over the dog_x_-1_0_0_true"), DIGITAL_COMP), WHITE).height() > 1.6 * oneLine);
    }

    @Test
    public void thirdPartyIconAndSmallImageFromTheIconFile() throws Exception {
        // The face loads the slot's image from this file under the app's data directory.
        File icons = new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/icons");
        icons.mkdirs();
        Bitmap icon = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(icons, "MysticEbony_COMPLICATION_DIGITAL_icon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        set("isDateSwitch", false);
        set("isThirdPartyCompDigital", true);
        render();
        // An icon takes the text colour at 10% of the face; a small image keeps its own colours.
        assertEquals(new Rect(180, 190, 220, 210), bounds(digital("true_TYPE-ICON_x_-1_0_0_false"), WHITE));
        // A small image keeps its green: a third field of 1 gives about 54 pixels, 0 gives 40.
        assertEquals(54, bounds(digital("true_TYPE-SMALL-IMAGE_1_-1_0_0_false"), GREEN).width(), 1);
        assertEquals(40, bounds(digital("true_TYPE-SMALL-IMAGE_0_-1_0_0_false"), GREEN).width(), 1);
        set("inAmbientMode", true);
        // In ambient the small image is not drawn at all, so its bounds are empty.
        assertTrue(bounds(digital("true_TYPE-SMALL-IMAGE_1_-1_0_0_false"), GREEN).isEmpty());
    }

    @Test
    public void rangedValueBarFillsFromTheMinimum() throws Exception {
        // All three slots are on at once, and each gets its values through its own data key.
        sharedPrefs.edit().putBoolean("isAnalogSwitch", false).putBoolean("isThirdPartyCompDigital", true)
                .putBoolean("isThirdPartyCompWeather", true).putBoolean("isThirdPartyCompStep", true).commit();
        render();
        // slot, bar row, bar width: from each slot's centre, size and icon offset
        Object[][] slots = {{"DIGITAL", 212, 185.625f}, {"WEATHER", 132, 96.875f}, {"STEP", 268, 101.875f}};
        for (Object[] slot : slots) {
            float width = (float) slot[2];
            // Each row is value, minimum, maximum and expected fraction. For example, 35 in 10 to
            // 110 fills (35 - 10) / 100 = .25, so the DIGITAL bar fills .25 * 185.625, about 46
            // pixels; a value at the minimum fills nothing, and at the maximum the whole bar.
            for (float[] value : new float[][]{{35, 10, 110, .25f}, {-5, -10, 30, .125f}, {5, 5, 15, 0}, {15, 5, 15, 1}}) {
                sharedPrefs.edit().putString("COMPLICATION_" + slot[0] + "_DATA",
                        "false_Bar_x_" + (int) value[0] + "_" + (int) value[1] + "_" + (int) value[2] + "_false").commit();
                assertEquals(slot[0] + " " + value[0], value[3] * width, filled(draw(), (int) slot[1], width), 2);
            }
            // An underscore in a text field leaves the numbers at the end of the data.
            sharedPrefs.edit().putString("COMPLICATION_" + slot[0] + "_DATA", "false_Low_battery_x_35_10_110_false").commit();
            // "Low_battery" adds a field, yet the bar still fills .25.
            assertEquals(slot[0] + " underscore", .25f * width, filled(draw(), (int) slot[1], width), 2);
        }
    }

    /** A new app face, set up from the current preferences, and its first frame. */
    private Bitmap render() throws InterruptedException {
        // Cleared first so that the wait below sees this face's setup, not a flag left true by an
        // earlier render.
        sharedPrefs.edit().putBoolean("drawWatchfaceSetup", false).commit();
        imageView = new ImageView(app);
        // false and 400 make an app face 400 pixels wide, drawn into the new ImageView.
        face = new DrawWatchFace(app, imageView, false, 400);
        face.createWatch();
        Host.awaitFaceSetup(sharedPrefs);
        // A copy holds this frame even if later frames draw into the shown bitmap.
        return Host.shown(imageView).copy(Bitmap.Config.ARGB_8888, false);
    }

    private Bitmap render(String digitalZone) throws InterruptedException {
        sharedPrefs.edit().putString("digitalTimeZoneSelectedId", digitalZone).commit();
        return render();
    }

    /** The next frame of the app face. */
    private Bitmap draw() {
        face.onDraw();
        return Host.shown(imageView).copy(Bitmap.Config.ARGB_8888, false);
    }

    private Bitmap digital(String data) {
        sharedPrefs.edit().putString("COMPLICATION_DIGITAL_DATA", data).commit();
        return draw();
    }

    /** A widget's face, cut out of the frame around it. */
    private Bitmap widget() {
        DrawWatchFace widget = new DrawWatchFace(app, null, true, 200);
        widget.createWatchWidget();
        // The face sits 40 pixels in from the widget bitmap's corner, and this cut is its
        // 200-pixel square.
        return Bitmap.createBitmap(widget.getWidgetBitmap(), 40, 40, 200, 200);
    }

    private void set(String preference, boolean value) {
        sharedPrefs.edit().putBoolean(preference, value).commit();
    }

    private static Bitmap area(Bitmap face, float[] area) {
        int size = face.getWidth();
        // Width and height both come from the face width, so the face is taken as square; the
        // casts truncate.
        return Bitmap.createBitmap(face, (int) (area[0] * size), (int) (area[1] * size), (int) (area[2] * size), (int) (area[3] * size));
    }

    private static boolean same(Bitmap one, Bitmap other, float[] area) {
        return area(one, area).sameAs(area(other, area));
    }

    private static int count(Bitmap face, float[] area, IntPredicate colour) {
        Bitmap part = area(face, area);
        int count = 0;
        for (int y = 0; y < part.getHeight(); y++) {
            for (int x = 0; x < part.getWidth(); x++) {
                count += colour.test(part.getPixel(x, y)) ? 1 : 0;
            }
        }
        return count;
    }

    /** The bounds of the pixels of a colour; the wallpaper's test reads its frame with it too. */
    static Rect bounds(Bitmap face, IntPredicate colour) {
        // Starts inverted so that the first match sets every edge; with no match it stays empty
        // (right < left), which the tests check with isEmpty.
        Rect bounds = new Rect(face.getWidth(), face.getHeight(), 0, 0);
        for (int y = 0; y < face.getHeight(); y++) {
            for (int x = 0; x < face.getWidth(); x++) {
                if (colour.test(face.getPixel(x, y))) {
                    // Right and bottom are exclusive, hence x + 1 and y + 1.
                    bounds.set(Math.min(bounds.left, x), Math.min(bounds.top, y), Math.max(bounds.right, x + 1), Math.max(bounds.bottom, y + 1));
                }
            }
        }
        return bounds;
    }

    /** The red part of a bar centred on the face, less its round caps (2 pixels each end). */
    private static float filled(Bitmap face, int row, float width) {
        // Width 185.625 gives left = 200 - 92.8 = 107; right starts at left - 1, so no red pixel
        // yields -2, which is clamped to 0.
        int left = (int) (200 - width / 2), right = left - 1;
        // Scans 3 pixels past each end to take in the round caps, and right ends on the last red
        // pixel.
        for (int x = left - 3; x <= left + width + 3; x++) {
            if (RED.test(face.getPixel(x, row))) {
                right = x;
            }
        }
        // Counting from left leaves out the left cap, and subtracting 2 drops the right cap.
        return Math.max(0, right + 1 - left - 2);
    }

    /** A fixed zone in which the hour is now hour; Etc zones count their offset the other way. */
    private static String zoneAt(int hour) {
        // The offset from UTC is kept within -12 to 11. At 15:00 UTC, hour 0 gives floorMod(-3,
        // 24) - 12 = 9, zone Etc/GMT-9 (UTC+9, midnight); hour 12 gives -3, zone Etc/GMT+3 (UTC-3,
        // noon).
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
        return "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
    }

    /** Frames compared across a minute's end would differ for that alone. */
    private static void awayFromTheMinuteEnd() throws InterruptedException {
        int second = Calendar.getInstance().get(Calendar.SECOND);
        // After second 50 it sleeps to second 1 of the next minute, so at second 55 it sleeps 6
        // seconds.
        if (second > 50) {
            Thread.sleep((61 - second) * 1000L);
        }
    }
}
