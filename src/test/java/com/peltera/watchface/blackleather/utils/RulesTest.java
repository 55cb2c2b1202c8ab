package com.peltera.watchface.blackleather.utils;

import com.peltera.watchface.blackleather.watchface.ConverterUtil;
import com.peltera.watchface.blackleather.watchface.WeatherIcons;
import com.peltera.watchface.blackleather.weather.OpenWeather.ConvertCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.peltera.watchface.blackleather.Faces.app;
import static org.junit.Assert.*;

/**
 * The rules that the weather and date slots rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void weatherIsDueWhenNeverCheckedOr45MinutesOld() {
        PelteraData data = new PelteraData(app(), "data", "TEST_KEY");
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 2600000L);
        assertFalse(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 2700000L);
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
    }

    @Test
    public void temperaturesRoundToWholeCelsius() {
        assertEquals(12, ConverterUtil.convertFahrenheitToCelsius(53));
        assertEquals(0, ConverterUtil.convertFahrenheitToCelsius(32));
        assertEquals(-1, ConverterUtil.convertFahrenheitToCelsius(31));
        assertEquals(-40, ConverterUtil.convertFahrenheitToCelsius(-40));
    }

    @Test
    public void conditionsMapToIconsAndUnknownToNoData() {
        assertEquals(11, ConvertCondition.ConvertConditionResult(500));
        assertEquals(12, ConvertCondition.ConvertConditionResult(522));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(505));
        assertTrue(WeatherIcons.getWeatherIcon(3200, app()).sameAs(WeatherIcons.getWeatherIcon(-1, app())));
        assertTrue(WeatherIcons.getWeatherIcon(11, app()).sameAs(WeatherIcons.getWeatherIcon(12, app())));
        int[] kinds = {32, 44, 11, 4, 16, 10, 15, 2, 24, 3200};
        for (int a = 0; a < kinds.length; a++) {
            for (int b = a + 1; b < kinds.length; b++) {
                assertFalse(kinds[a] + " " + kinds[b], WeatherIcons.getWeatherIcon(kinds[a], app()).sameAs(WeatherIcons.getWeatherIcon(kinds[b], app())));
            }
        }
    }

    @Test
    public void datePatternsAbbreviationAndLines() {
        Locale.setDefault(Locale.US);
        String today = new SimpleDateFormat("EEEE MMM, d", Locale.US).format(new Date());
        assertEquals(today, new DateFormatter(1, 2, false).getDateStringArray()[0]);
        assertEquals(new SimpleDateFormat("EEE MMM, d", Locale.US).format(new Date()), new DateFormatter(1, 2, true).getDateStringArray()[0]);
        assertEquals(new SimpleDateFormat("d MMM", Locale.US).format(new Date()), new DateFormatter(1, 1, true).getDateStringArray()[0]);
        String[] lines = new DateFormatter(3, 2, false).getDateStringArray();
        assertEquals(today, lines[0] + " " + lines[1] + " " + lines[2]);
    }
}
