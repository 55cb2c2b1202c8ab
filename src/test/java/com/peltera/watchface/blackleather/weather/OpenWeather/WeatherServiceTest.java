/*
 * Runs WeatherService against OpenWeatherMapStub, an HTTP server on a free local port that answers
 * from places.csv with the place nearest the asked position. setUp turns weather on, points the
 * "weatherServer" preference at the stub, grants coarse location, and opens the PelteraData store
 * the service writes to. The tests set a last known location, start the service as the host would,
 * and check the stored temperature, condition and timestamp, the formatted "temp" text, the
 * 45-minute repeat alarm, and that old values survive a failed fetch.
 */
package com.peltera.watchface.blackleather.weather.OpenWeather;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.peltera.watchface.blackleather.utils.PelteraData;
import com.peltera.watchface.blackleather.widgets.ClockWidgetLarge;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Path;

import openweathermap.OpenWeatherMapStub;

import static com.peltera.watchface.blackleather.Faces.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private HttpServer server;
    private PelteraData data;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and the real port is read back from
        // getAddress.
        server = OpenWeatherMapStub.start(0, Path.of("stubs/openweathermap/places.csv"));
        prefs().edit().putBoolean("isWeatherSwitch", true)
                .putString("weatherServer", "http://localhost:" + server.getAddress().getPort()).commit();
        // Grants the coarse-location permission so the service may read the last known network
        // location that locate sets.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        data = new PelteraData(app(), "data", "TEST_KEY");
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, so each test starts its own stub.
        server.stop(0);
    }

    private static void locate(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /**
     * Runs the weather service with the intent that the app started it with, as the host does.
     */
    private static void runStartedService() {
        // Other services, such as the widgets' refresh service, may be queued first, so the loop
        // skips them until it reaches WeatherService.
        Intent intent = shadowOf(app()).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(WeatherService.class.getName())) {
            intent = shadowOf(app()).getNextStartedService();
        }
        // handleIntent runs the service's work on the test thread, so the results are stored
        // before the asserts.
        Robolectric.buildIntentService(WeatherService.class, intent).create().handleIntent();
    }

    @Test
    public void placingWidgetFetchesStoresAndShowsWeatherThenWaits45Minutes() {
        locate(51.5, -0.1);
        placeWidget(ClockWidgetLarge.class);
        runStartedService();

        // London in the stub: light rain (500) at 11.5 °C, 52.7 °F.
        assertEquals(53, data.getInt("currentTemp", 0));
        assertEquals(11, data.getInt("weatherCondition", -1));
        // The fetch time was stored within the last minute.
        assertTrue(System.currentTimeMillis() - data.getLong("weatherLastChecked", 0) < 60000);
        assertEquals("12°", prefs().getString("temp", null));
        // With Celsius off, the redrawn face shows the same stored 53 as "53°", where the Celsius
        // text had been 12° (11.5 rounded up).
        prefs().edit().putBoolean("isCelciusRadio", false).commit();
        widgetFace();
        assertEquals("53°", prefs().getString("temp", null));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // 2,700,000 ms is 45 minutes.
        assertEquals(2700000L, alarms.peekNextScheduledAlarm().interval);

        // Placed again within 45 minutes: no fetch, though the weather where the phone is now differs.
        locate(30.0, 31.2);

        sendTo(ClockWidgetLarge.class, "android.appwidget.action.APPWIDGET_ENABLED");
        runStartedService();
        // It is still 53, not Cairo's value, because the earlier fetch is less than 45 minutes
        // old.
        assertEquals(53, data.getInt("currentTemp", 0));

        // The alarm fetches whenever it fires: Cairo, clear (800) at 75.2 °F.
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildIntentService(WeatherService.class, alarm).create().handleIntent();
        // 75.2 °F rounds to 75.
        assertEquals(75, data.getInt("currentTemp", 0));
        assertEquals(32, data.getInt("weatherCondition", -1));

        sendTo(ClockWidgetLarge.class, "android.appwidget.action.APPWIDGET_DISABLED");
        // Stopping WeatherService is found by skipping other stopped services, and the alarm must
        // be cancelled too.
        Intent stopped = shadowOf(app()).getNextStoppedService();
        while (!stopped.getComponent().getClassName().equals(WeatherService.class.getName())) {
            stopped = shadowOf(app()).getNextStoppedService();
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void serverErrorOrNoLocationKeepsOldValues() {
        // Old values to compare against; a timestamp of 5 ms is far beyond 45 minutes, so the
        // service has no recent fetch to wait for.
        data.putInt("currentTemp", 40);
        data.putLong("weatherLastChecked", 5L);
        Intent due = new Intent(app(), WeatherService.class).putExtra("due", true);

        // First run: no location is set, so nothing can be asked for.
        Robolectric.buildIntentService(WeatherService.class, due).create().handleIntent();
        locate(51.5, -0.1);
        // Second run: a location is set, but the server base now has a path the stub serves
        // nothing under, so the request fails.
        prefs().edit().putString("weatherServer", "http://localhost:" + server.getAddress().getPort() + "/missing").commit();
        Robolectric.buildIntentService(WeatherService.class, due).create().handleIntent();

        // After both failures, both the temperature and the timestamp are unchanged.
        assertEquals(40, data.getInt("currentTemp", 0));
        assertEquals(5L, data.getLong("weatherLastChecked", 0));
    }
}
