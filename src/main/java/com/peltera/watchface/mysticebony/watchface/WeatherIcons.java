/*
 * Maps a weather condition code to one of the bundled drawables and decodes it. Several codes
 * share each icon, -1 has its own, and every code not listed falls to the unknown icon.
 */
package com.peltera.watchface.mysticebony.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.mysticebony.R;

public class WeatherIcons {

    /**
     * The icon for a condition code from ConvertCondition.ConvertConditionResult; -1 is no data
     * yet and 3200, like any other code, is unknown.
     */
    public static Bitmap getWeatherIcon(int code, Context context) {
        int icon;
        switch (code) {
            case 2: case 4: case 37:
                icon = R.drawable.weather_storm;
                break;
            case 9: case 10: case 11: case 12:
                icon = R.drawable.weather_rain;
                break;
            case 5: case 8: case 14: case 16: case 41:
                icon = R.drawable.weather_snow;
                break;
            case 15:
                icon = R.drawable.weather_fog;
                break;
            case 32: case 36:
                icon = R.drawable.weather_clear;
                break;
            case 44:
                icon = R.drawable.weather_clouds;
                break;
            case 17: case 20: case 24: case 25:
                icon = R.drawable.weather_extreme;
                break;
            case -1:
                icon = R.drawable.weather_none;
                break;
            default:
                icon = R.drawable.weather_unknown;
        }
        // Each call decodes a new Bitmap at the drawable's own size with no caching, so a caller
        // that asks once per frame also decodes once per frame.
        return BitmapFactory.decodeResource(context.getResources(), icon);
    }
}
