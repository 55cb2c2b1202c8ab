package com.peltera.watchface.blackleather.weather.OpenWeather;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.peltera.watchface.blackleather.utils.PelteraData;
import com.peltera.watchface.blackleather.utils.Utils;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks OpenWeatherMap for the current weather at the last known location when the intent's "due"
 * extra is set, stores it in PelteraData "data" and redraws the widgets. "weatherServer" points
 * it at another server; a failed call keeps the old values.
 */
public class WeatherService extends IntentService {
    private final String TAG = "WeatherService";

    public WeatherService() {
        super("WeatherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!intent.getBooleanExtra("due", false)) {
            return;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("BlackLeather_Prefs", Context.MODE_PRIVATE);
        try {
            Location location = getLastKnownLocation();
            if (location == null) {
                Log.d(TAG, "no location");
                return;
            }
            URL url = new URL(sharedPrefs.getString("weatherServer", "https://api.openweathermap.org")
                    + "/data/2.5/weather?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                    + "&units=imperial&appid=" + sharedPrefs.getString("weatherApiKey", ""));
            JSONObject weather;
            try (InputStream in = url.openStream()) {
                weather = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
            int currentTemp = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));
            int condition = ConvertCondition.ConvertConditionResult(weather.getJSONArray("weather").getJSONObject(0).getInt("id"));

            PelteraData pelteraData = new PelteraData(this, "data", "YOUR_DATA_KEY");
            pelteraData.putInt("currentTemp", currentTemp);
            pelteraData.putInt("weatherCondition", condition);
            pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
            Utils.updateWidgets(this, sharedPrefs);
        } catch (Exception e) {
            Log.d(TAG, "weather check failed", e);
        }
    }

    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
