/*
 * Keeps the "isLargeWidgetActive" flag in the "MysticEbony_Prefs" preferences in step with the
 * large widget and calls the shared Utils helpers. The platform calls onEnabled for the first
 * instance, onUpdate on each refresh and onDisabled after the last is removed. Each callback
 * reloads the static preferences, commits the flag, then calls Utils. Weather starts only when
 * "isWeatherSwitch" is true and stops only when Utils.isFaceActive is false.
 */
package com.peltera.watchface.mysticebony.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.mysticebony.utils.PelteraData;
import com.peltera.watchface.mysticebony.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {
	private final String TAG = "ClockWidgetLarge";
	static final String UPDATE_TIME = "com.peltera.watchface.mysticebony.WIDGET_UPDATE";
	
	private final String SHARED_PREF_NAME = "MysticEbony_Prefs";
	/**
	 * Static, so shared by every instance; each callback reassigns both fields before using them.
	 */
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences.Editor prefEditor;
	
	private PelteraData pelteraData;
	
    @Override
    public void onEnabled(Context context) {

        Log.d(TAG, "onEnabled()");
    	super.onEnabled(context);
    	
    	sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    	prefEditor = sharedPrefs.edit();
    	// commit() writes synchronously, so Utils.updateWidgets below reads the new flag.
    	prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

        // Start time counter Service
        Utils.refreshServiceAction(context, "Start");
        // Start weather Service if Weather is ON, checking whether data is older than 45 minutes
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG, "isWeatherSwitch");
            // The cast makes the product a long: 45 * 60 * 1000 = 2,700,000 ms, the age passed for
            // "weatherLastChecked".
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", (long) 45 * 60 * 1000));
        }

        Utils.updateWidgets(context, sharedPrefs);

    }
	
	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled()");
		super.onDisabled(context);
		
	   	sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    	prefEditor = sharedPrefs.edit();
    	// Written false before Utils.isFaceActive reads these preferences.
    	prefEditor.putBoolean("isLargeWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // Stop weather Service if Face is not active
        if(!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", (long) 45 * 60 * 1000));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	Log.d(TAG, "onUpdate()");

    	sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    	prefEditor = sharedPrefs.edit();
    	// Set again on every update, so the flag is restored to true even without onEnabled.
    	prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        Utils.updateWidgets(context, sharedPrefs);

    }

	
}
