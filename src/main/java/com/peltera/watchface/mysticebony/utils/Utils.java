package com.peltera.watchface.mysticebony.utils;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.mysticebony.R;
import com.peltera.watchface.mysticebony.watchface.DrawWatchFace;
import com.peltera.watchface.mysticebony.weather.WeatherService;
import com.peltera.watchface.mysticebony.widgets.ClockWidgetLarge;
import com.peltera.watchface.mysticebony.widgets.ClockWidgetSmall;
import com.peltera.watchface.mysticebony.widgets.RefreshService;

public class Utils {
    /** Face sizes in pixels; the widget bitmap is 1.4 times the face. */
    private static final int LARGE_WIDGET_SIZE = 300, SMALL_WIDGET_SIZE = 200;

    /**
     * Decodes a drawable and scales it to size pixels wide, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int id, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        // The int casts truncate, so a 400x200 drawable at size 100 gives 100x50 and at size 99.9
        // gives 99x49.
        return Bitmap.createScaledBitmap(bitmap, (int) size, (int) (size * bitmap.getHeight() / bitmap.getWidth()), true);
    }

    /**
     * True when the time stored under key is at least ms ago, or nothing is stored yet.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long ms) {
        return System.currentTimeMillis() - pelteraData.getLong(key, 0) >= ms;
    }

    /**
     * True while a widget or the live wallpaper shows the face.
     */
    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false)
                || sharedPrefs.getBoolean("isSmallWidgetActive", false)
                || sharedPrefs.getBoolean("isWallpaperActive", false);
    }

    /**
     * Draws the face once for each widget size that is active and sets it on all its widgets.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, LARGE_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, SMALL_WIDGET_SIZE);
        }
    }

    private static void updateWidget(Context context, Class<?> provider, int size) {
        // Each update draws a new face, and its one bitmap goes to every widget of provider, so
        // all widgets of one size show the same picture.
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // getAppWidgetIds returns every placed widget of this provider, so a single call updates
        // them all.
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), remoteViews);
    }

    public static void refreshServiceAction(Context context, String action) {
        // Starting a running service only delivers the intent to onStartCommand again, and the
        // action there chooses what happens.
        context.startService(new Intent(context, RefreshService.class).setAction(action));
    }

    public static void weatherServiceAction(Context context, String action, boolean checkNow) {
        // checkNow chooses whether "Start" fetches at once or only renews the alarm.
        context.startService(new Intent(context, WeatherService.class).setAction(action).putExtra("checkNow", checkNow));
    }

    /**
     * This matches the alarm because alarmIntent rebuilds an equal PendingIntent with the same
     * request code, action and component.
     */
    public static void cancelWeatherAlarm(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(WeatherService.alarmIntent(context));
    }
}
