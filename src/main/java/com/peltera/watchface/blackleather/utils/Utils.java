package com.peltera.watchface.blackleather.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.peltera.watchface.blackleather.R;
import com.peltera.watchface.blackleather.watchface.DrawWatchFace;
import com.peltera.watchface.blackleather.weather.OpenWeather.WeatherService;
import com.peltera.watchface.blackleather.widgets.ClockWidgetLarge;
import com.peltera.watchface.blackleather.widgets.ClockWidgetSmall;
import com.peltera.watchface.blackleather.widgets.RefreshService;

public class Utils {
    /**
     * 2700000 ms is 45 minutes, the interval of the weather alarm.
     */
    private static final long WEATHER_INTERVAL = 2700000L;

    /**
     * The drawable fitted inside a square of size, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int id, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        float fit = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * fit), Math.round(bitmap.getHeight() * fit), true);
    }

    /**
     * Renders the face in widget mode and shows it in every placed widget of the kinds in use.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, Math.min(metrics.widthPixels, metrics.heightPixels));
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetLarge.class)), remoteViews);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetSmall.class)), remoteViews);
        }
    }

    /**
     * "Start" starts the clock service; any other action stops it once no widget is placed.
     */
    public static void refreshServiceAction(Context context, String action) {
        Intent intent = new Intent(context, RefreshService.class);
        if (action.equals("Start")) {
            context.startService(intent);
        } else if (!isFaceActive(context.getSharedPreferences("BlackLeather_Prefs", Context.MODE_PRIVATE))) {
            context.stopService(intent);
        }
    }

    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * True when at least intervalMs have passed since the time stored under key; a time never
     * stored counts as due.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long intervalMs) {
        return System.currentTimeMillis() - pelteraData.getLong(key, 0L) >= intervalMs;
    }

    /**
     * "Start" starts the weather service, which fetches now only when due, and sets the alarm
     * that fetches every 45 minutes; "Stop" stops the service.
     */
    public static void weatherServiceAction(Context context, String action, boolean due) {
        Intent intent = new Intent(context, WeatherService.class).putExtra("due", due);
        if (action.equals("Start")) {
            context.startService(intent);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL, WEATHER_INTERVAL, weatherAlarmIntent(context));
        } else if (action.equals("Stop")) {
            context.stopService(intent);
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(weatherAlarmIntent(context));
    }

    private static PendingIntent weatherAlarmIntent(Context context) {
        Intent intent = new Intent(context, WeatherService.class).putExtra("due", true);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
