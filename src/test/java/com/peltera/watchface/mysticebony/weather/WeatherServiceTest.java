/*
 * Runs the weather fetch end to end under Robolectric. setUp starts a local HTTP stub that answers
 * from a table of places, points the weatherUrl preference at it and grants coarse location. Each
 * test simulates a network location, then places widgets or fires the service's alarm. It lets
 * Host run started services and finish background tasks before reading what was stored in
 * PelteraData and the temp preference. tearDown stops the stub after each test.
 */
package com.peltera.watchface.mysticebony.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.peltera.watchface.mysticebony.Host;
import com.peltera.watchface.mysticebony.utils.PelteraData;
import com.peltera.watchface.mysticebony.utils.Utils;
import com.peltera.watchface.mysticebony.widgets.ClockWidgetLarge;
import com.peltera.watchface.mysticebony.widgets.ClockWidgetSmall;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.nio.file.Path;

import openweather.OpenWeatherStub;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private static final long MINUTE = 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sharedPrefs = app.getSharedPreferences("MysticEbony_Prefs", Context.MODE_PRIVATE);
    private final PelteraData data = new PelteraData(app, "data", "DiaMoND!ThrIlLeR");
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final Host host = new Host();
    private HttpServer openWeather;

    @Before
    public void setUp() throws Exception {
        // The URL below takes the port the stub actually bound, read back from getAddress.
        openWeather = OpenWeatherStub.start(0, Path.of("stubs/weather/places.csv"));
        sharedPrefs.edit().putBoolean("isWeatherSwitch", true)
                .putString("weatherUrl", "http://127.0.0.1:" + openWeather.getAddress().getPort() + "/data/2.5/weather").commit();
        // The grant lets the service use the location that locate simulates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        openWeather.stop(0);
    }

    @Test
    public void placedWidgetFetchesTheWeatherAndTheFaceShowsIt() throws Exception {
        locate(30.0, 31.2); // Cairo: 30.4°C, clear sky (800)
        placeWidget(ClockWidgetLarge.class);
        // Whole Fahrenheit degrees are stored: 30.4 * 9 / 5 + 32 = 86.72, rounded to 87. Clear
        // sky, id 800, maps to 32.
        assertEquals(87, data.getInt("currentTemp", 0));
        assertEquals(32, data.getInt("weatherCondition", -1));
        assertTrue(System.currentTimeMillis() - data.getLong("weatherLastChecked", 0) < MINUTE);
        // Celsius is shown by converting the stored value back: (87 - 32) * 5 / 9 = 30.6, so 31°
        // rather than 30.
        assertEquals("31°", sharedPrefs.getString("temp", null));

        sharedPrefs.edit().putBoolean("isCelciusRadio", false).commit();
        // A minute tick, delivered by idling the main looper, rewrites the temp text in the new
        // unit.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("87°", sharedPrefs.getString("temp", null));
    }

    @Test
    public void failedFetchesKeepTheLastWeather() throws Exception {
        // An hour old, so a fetch is due as soon as one can run.
        long lastChecked = System.currentTimeMillis() - 60 * MINUTE;
        data.edit().putInt("currentTemp", 50).putInt("weatherCondition", 11).putLong("weatherLastChecked", lastChecked).commit();
        placeWidget(ClockWidgetLarge.class); // no location yet
        // Without a location nothing is fetched, and the old values and check time stay.
        assertKept(lastChecked);

        locate(51.5, -0.1);
        // With a path other than the weather one, the fetch leaves the stored weather as it was.
        sharedPrefs.edit().putString("weatherUrl", "http://127.0.0.1:" + openWeather.getAddress().getPort() + "/nowhere").commit();
        fetchNow();
        assertKept(lastChecked);

        // With the stub stopped the connection fails, and the weather is still kept.
        openWeather.stop(0);
        sharedPrefs.edit().putString("weatherUrl", "http://127.0.0.1:" + openWeather.getAddress().getPort() + "/data/2.5/weather").commit();
        fetchNow();
        assertKept(lastChecked);
    }

    @Test
    public void noFetchWhileTheDataIsYoungerThan45Minutes() throws Exception {
        locate(51.5, -0.1); // London: 11.2°C, light rain (500)
        // 44 minutes is under the 45-minute limit, so placing a widget fetches nothing.
        data.edit().putInt("currentTemp", 50).putLong("weatherLastChecked", System.currentTimeMillis() - 44 * MINUTE).commit();
        placeWidget(ClockWidgetLarge.class);
        assertEquals(50, data.getInt("currentTemp", 0));

        data.edit().putLong("weatherLastChecked", System.currentTimeMillis() - 46 * MINUTE).commit();
        placeWidget(ClockWidgetSmall.class);
        // At 46 minutes the second placement fetches: 11.2°C is 52.16°F, stored as 52, and id 500
        // maps to 11.
        assertEquals(52, data.getInt("currentTemp", 0));
        assertEquals(11, data.getInt("weatherCondition", -1));
    }

    @Test
    public void alarmFetchesAgainUntilStopEndsTheServiceAndItsAlarm() throws Exception {
        // The data is fresh, so placement starts the service and its alarm without fetching.
        data.edit().putLong("weatherLastChecked", System.currentTimeMillis()).commit();
        placeWidget(ClockWidgetLarge.class);
        assertTrue(host.isRunning(WeatherService.class));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every 45 minutes, the same as the age limit.
        assertEquals(45 * MINUTE, alarm.getIntervalMs());

        locate(59.9, 10.7); // Oslo: -3.6°C, snow (601)
        // Firing the alarm starts the service, which fetches Oslo: -3.6°C is 25.52°F, stored as
        // 26, and id 601 maps to 16.
        alarms.fireAlarm(alarm);
        host.runStartedServices();
        host.finishTasks();
        assertEquals(26, data.getInt("currentTemp", 0));
        assertEquals(16, data.getInt("weatherCondition", -1));

        host.removeLastWidget(ClockWidgetLarge.class);
        // Removing the last widget stops the service and cancels its alarm.
        assertFalse(host.isRunning(WeatherService.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time, so the location is current when the service reads it.
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private void placeWidget(Class<? extends android.appwidget.AppWidgetProvider> provider) throws Exception {
        host.placeWidget(provider);
        // Background work started by the placement completes before the test reads the store.
        host.finishTasks();
    }

    private void fetchNow() throws Exception {
        // Asks for a start with the third argument true, then runs the started service and its
        // tasks.
        Utils.weatherServiceAction(app, "Start", true);
        host.runStartedServices();
        host.finishTasks();
    }

    /**
     * These are the values set before the failed fetches, with the same check time.
     */
    private void assertKept(long lastChecked) {
        assertEquals(50, data.getInt("currentTemp", 0));
        assertEquals(11, data.getInt("weatherCondition", -1));
        assertEquals(lastChecked, data.getLong("weatherLastChecked", 0));
    }
}
