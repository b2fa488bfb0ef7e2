/*
 * Keeps the "isSmallWidgetActive" flag in the "MysticEbony_Prefs" preferences in step with the
 * small widget and calls the shared Utils helpers. The platform calls onEnabled for the first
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

public class ClockWidgetSmall extends AppWidgetProvider {
	private final String TAG = "ClockWidgetSmall";
	static final String UPDATE_TIME = "com.peltera.watchface.mysticebony.WIDGET_UPDATE";
	
	private final String SHARED_PREF_NAME = "MysticEbony_Prefs";
	/**
	 * Static and shared across instances; reassigned at the start of each callback.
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
    	// commit() stores the flag synchronously before Utils.updateWidgets reads these
    	// preferences.
    	prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
        // Start time counter Service
        Utils.refreshServiceAction(context, "Start");
        // Start weather Service if Weather is ON, checking whether data is older than 45 minutes
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            // (long) makes the product 2,700,000 ms (45 minutes), the age limit for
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
    	// Cleared before the Utils.isFaceActive check below reads the preferences.
    	prefEditor.putBoolean("isSmallWidgetActive", false).commit();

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
    	// Written true on each update, so the flag holds even if onEnabled never ran.
    	prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        Utils.updateWidgets(context, sharedPrefs);

    }


	
}
