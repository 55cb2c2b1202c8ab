/*
 * Works the same way as the large widget provider but keeps its own isSmallWidgetActive flag in
 * the BlackLeather_Prefs preferences. Enabling sets the flag, starts the clock refresh service,
 * starts weather only when isWeatherSwitch is on, and redraws the widgets. Disabling clears the
 * flag and stops the clock service, and also stops weather and cancels its alarm only if
 * Utils.isFaceActive is false. Updates set the flag again and redraw.
 */
package com.peltera.watchface.blackleather.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.blackleather.utils.PelteraData;
import com.peltera.watchface.blackleather.utils.Utils;

public class ClockWidgetSmall extends AppWidgetProvider {
    private final String TAG = "ClockWidgetSmall";
    static final String UPDATE_TIME = "com.peltera.watchface.blackleather.WIDGET_UPDATE";
    private final String SHARED_PREF_NAME = "BlackLeather_Prefs";
    private static SharedPreferences.Editor prefEditor;
    private static SharedPreferences sharedPrefs;
    private PelteraData pelteraData;

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit() stores the flag synchronously, so it is in place before the services are
        // started below.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");

        // Запуск постоянно работающих сервисов
        // Часы и дата
        Utils.refreshServiceAction(context, "Start");

        // Погода
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            // The weatherLastChecked key and a 45-minute interval (2700000 ms) go to timeToCheck,
            // and its result is passed with the weather start request.
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
        }
        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();
        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");
        Utils.refreshServiceAction(context.getApplicationContext(), ""); // Остановка сервиса часов
        // While isFaceActive is true, the weather service and its alarm are left running; the
        // clock service is stopped above in either case.
        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Each periodic update marks the small widget active again, even when onEnabled was not
        // the last callback to run.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
