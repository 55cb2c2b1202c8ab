/*
 * Tracks whether the large clock widget is placed by storing an isLargeWidgetActive flag in the
 * BlackLeather_Prefs preferences, and starts or stops background services as the widget's
 * lifecycle changes. Enabling the widget sets the flag, starts the clock refresh service, starts
 * weather only when isWeatherSwitch is on, and then redraws all widgets. Disabling it clears the
 * flag and stops the clock service, but stops weather only if Utils.isFaceActive reports false.
 * Each update sets the flag again and redraws.
 */
package com.peltera.watchface.blackleather.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.blackleather.utils.PelteraData;
import com.peltera.watchface.blackleather.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {
    private final String TAG = "ClockWidgetLarge";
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
        // commit() writes synchronously, so the flag is already stored before any service is
        // started below.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");

        // Запуск постоянно работающих сервисов
        // Часы и дата
        Utils.refreshServiceAction(context, "Start");

        // Погода
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG, "isWeatherSwitch");
            // timeToCheck receives the weatherLastChecked key and 2700000 ms (45 minutes), and its
            // result is passed along with the start request.
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
        }
        Utils.updateWidgets(context, sharedPrefs); // Обновляем виджеты
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();
        // Остановка сервисов
        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");
        Utils.refreshServiceAction(context.getApplicationContext(), ""); // Остановка сервиса часов
        // Weather is stopped and its alarm cancelled only when isFaceActive returns false;
        // otherwise both are left running.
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
        // The flag is set to true on every update as well, not only in onEnabled.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
