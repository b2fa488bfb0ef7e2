/*
 * Keeps the widgets ticking while any face is shown. onCreate registers a minute-tick receiver
 * that redraws the active widgets and a battery receiver that stores the level as a percent
 * string. onDestroy unregisters both.
 */
package com.peltera.watchface.mysticebony.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.mysticebony.utils.Utils;

/**
 * The widgets' time counter: redraws them on every minute tick and keeps the phone's battery
 * level in "phoneBattery". Any action but "Start" stops it once no face is left.
 */
public class RefreshService extends Service {
    private final String SHARED_PREF_NAME = "MysticEbony_Prefs";
    private SharedPreferences sharedPrefs;

    private final BroadcastReceiver minuteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.updateWidgets(RefreshService.this, sharedPrefs);
        }
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a missing level, and then nothing is written.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0) {
                // Integer division truncates, so level 45 on scale 200 stores "22%".
                sharedPrefs.edit().putString("phoneBattery", level * 100 / scale + "%").commit();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // ACTION_TIME_TICK reaches only receivers registered at run time, so minute redraws happen
        // only while this service is alive.
        registerReceiver(minuteReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent from a sticky restart keeps the service running, and so does "Start". Any
        // other action stops it only when isFaceActive finds no widget or wallpaper flag set.
        if (intent != null && !"Start".equals(intent.getAction()) && !Utils.isFaceActive(sharedPrefs)) {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(minuteReceiver);
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
