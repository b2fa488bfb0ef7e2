/*
 * Keeps the stored weather current. A "Start" intent re-arms an inexact repeating alarm whose
 * PendingIntent is itself a "Start" with checkNow set, and it runs a FetchTask when checkNow is
 * true. FetchTask builds the request from the preferences' URL and API key and the newest last
 * known location. It parses the JSON and writes temperature, converted condition and check time to
 * PelteraData "data". On success it redraws the widgets on the main thread. Any other action stops
 * the service, and so does a null intent.
 */
package com.peltera.watchface.mysticebony.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.mysticebony.utils.PelteraData;
import com.peltera.watchface.mysticebony.utils.Utils;
import com.peltera.watchface.mysticebony.weather.OpenWeather.ConvertCondition;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the current weather from OpenWeather for the phone's last known location and stores
 * it in PelteraData "data" for the face. "Start" keeps an alarm that starts it again every 45
 * minutes and fetches at once when checkNow is set; "Stop" stops it.
 */
public class WeatherService extends Service {
    private final String TAG = "WeatherService";
    private final String SHARED_PREF_NAME = "MysticEbony_Prefs";
    /** The widgets' own limit for stale weather. */
    private static final long WEATHER_INTERVAL = (long) 45 * 60 * 1000;

    public static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, WeatherService.class).setAction("Start").putExtra("checkNow", true);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call.
        // setInexactRepeating therefore replaces the earlier alarm, and cancelWeatherAlarm can
        // cancel it by building the same intent.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "Start".equals(intent.getAction())) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The first alarm comes one interval, 45 minutes, after now. RTC does not wake the
            // device, so an alarm that falls due during sleep waits until the device wakes.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL, WEATHER_INTERVAL, alarmIntent(this));
            if (intent.getBooleanExtra("checkNow", false)) {
                new FetchTask().execute();
            }
        } else {
            stopSelf();
        }
        // After the process is killed, START_STICKY can restart the service with a null intent,
        // which takes the stopSelf branch above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Any failure (no location, server down, a bad answer) stores nothing, so the face keeps
     * the last weather.
     */
    private class FetchTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            try {
                Location location = lastKnownLocation();
                // units=imperial returns Fahrenheit, so currentTemp is stored in °F, the unit
                // ConverterUtil.convertFahrenheitToCelsius takes. location is never null here,
                // because lastKnownLocation throws instead.
                String address = sharedPrefs.getString("weatherUrl", "https://api.openweathermap.org/data/2.5/weather")
                        + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                        + "&units=imperial&appid=" + sharedPrefs.getString("weatherApiKey", "");
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole response body as one token.
                    JSONObject weather = new JSONObject(scanner.useDelimiter("\\A").next());
                    // Only the first entry of the "weather" array sets the condition.
                    int conditionId = weather.getJSONArray("weather").getJSONObject(0).getInt("id");
                    // Math.round turns 54.6°F into 55. commit writes before returning, so the
                    // values are stored before onPostExecute triggers the redraw.
                    new PelteraData(WeatherService.this, "data", "DiaMoND!ThrIlLeR").edit()
                            .putInt("currentTemp", (int) Math.round(weather.getJSONObject("main").getDouble("temp")))
                            .putInt("weatherCondition", ConvertCondition.ConvertConditionResult(conditionId))
                            .putLong("weatherLastChecked", System.currentTimeMillis())
                            .commit();
                    return true;
                } finally {
                    // disconnect runs after the stream closes, whether parsing succeeds or throws.
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.d(TAG, "No weather: " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean fetched) {
            if (fetched) {
                // onPostExecute runs on the main thread, and widgets are redrawn only after a
                // successful fetch.
                Utils.updateWidgets(WeatherService.this, getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE));
            }
        }
    }

    /**
     * The newest fix that any enabled provider holds; throws when there is none.
     */
    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Only a strictly newer time replaces best, so on a tie the fix from the earlier
            // provider in the list wins.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best == null) {
            throw new IllegalStateException("no location");
        }
        return best;
    }
}
