package com.peltera.watchface.blackleather.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.blackleather.R;

/**
 * Icons for the condition codes that ConvertCondition returns; 3200 and the -1 "no data yet"
 * default get the "no data" icon.
 */
public class WeatherIcons {
    public static Bitmap getWeatherIcon(int code, Context context) {
        int icon;
        switch (code) {
            case 32:
            case 36:
                icon = R.drawable.weather_clear;
                break;
            case 44:
                icon = R.drawable.weather_cloudy;
                break;
            case 9:
            case 11:
            case 12:
                icon = R.drawable.weather_rain;
                break;
            case 4:
            case 37:
                icon = R.drawable.weather_thunder;
                break;
            case 14:
            case 16:
            case 25:
            case 41:
                icon = R.drawable.weather_snow;
                break;
            case 5:
            case 8:
            case 10:
            case 17:
                icon = R.drawable.weather_sleet;
                break;
            case 15:
                icon = R.drawable.weather_fog;
                break;
            case 2:
                icon = R.drawable.weather_tornado;
                break;
            case 20:
            case 24:
                icon = R.drawable.weather_wind;
                break;
            default:
                icon = R.drawable.weather_na;
                break;
        }
        return BitmapFactory.decodeResource(context.getResources(), icon);
    }
}
