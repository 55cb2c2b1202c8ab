package com.peltera.watchface.blackleather.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import com.peltera.watchface.blackleather.utils.PelteraData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.peltera.watchface.blackleather.Faces.*;
import static org.junit.Assert.*;

/**
 * The face's settings on its rendered bitmap: a 200 px face whose top left is at (40, 40).
 */
@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {
    private static final int LEATHER = 0xFF3B2A20;
    private static final int HOUR_RED = 0xFFF20000;
    private static final int MINUTE_GREEN = 0xFF00F200;

    private static Bitmap face(String key, Object value) {
        if (value instanceof Boolean) {
            prefs().edit().putBoolean(key, (Boolean) value).commit();
        } else if (value instanceof Integer) {
            prefs().edit().putInt(key, (Integer) value).commit();
        } else {
            prefs().edit().putString(key, (String) value).commit();
        }
        return widgetFace();
    }

    /**
     * Whether anything bright stands where the AM/PM mark goes.
     */
    private static boolean markShown(Bitmap face) {
        for (int x = 160; x < 171; x++) {
            for (int y = 178; y < 196; y++) {
                if (bright(face, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void themeColoursAndScreenModes() {
        prefs().edit().putInt("hoursColorPicker", Color.RED).putInt("minutesColorPicker", Color.GREEN).commit();
        Bitmap themed = widgetFace();
        assertTrue(count(themed, LEATHER) > 5000);
        assertTrue(count(themed, HOUR_RED) > 20);
        assertTrue(count(themed, MINUTE_GREEN) > 20);

        // Ambient with screenMode 0: outlines on black, in the ambient colour.
        Bitmap outline = face("inAmbientMode", true);
        assertEquals(0, count(outline, LEATHER));
        assertEquals(0, count(outline, HOUR_RED));
        // screenMode 2: the artwork in white, 1: the theme.
        Bitmap white = face("screenMode", 2);
        assertTrue(count(white, LEATHER) > 5000);
        assertEquals(0, count(white, HOUR_RED));
        assertTrue(count(face("screenMode", 1), HOUR_RED) > 20);

        prefs().edit().putBoolean("inAmbientMode", false).putInt("screenMode", 0).commit();
        assertEquals(0, count(face("isAlwaysAmbient", true), LEATHER));
    }

    @Test
    public void digitalTimeHasItsOwnZoneAnd12Or24Hours() {
        prefs().edit().putBoolean("isAnalogSwitch", false).commit();
        Bitmap sixEast = face("digitalTimeZoneSelectedId", "Etc/GMT-6");
        Bitmap sixWest = face("digitalTimeZoneSelectedId", "Etc/GMT+6");
        Bitmap kolkata = face("digitalTimeZoneSelectedId", "Asia/Kolkata");
        // The AM/PM mark sits right of the time; 12 hours apart the time is the same but the mark is not.
        assertFalse(sameRegion(sixEast, sixWest, 158, 178, 176, 196));
        assertFalse(sameRegion(sixEast, kolkata, 104, 172, 176, 203));
        assertTrue(markShown(kolkata));
        assertFalse(markShown(face("isArmyTimeSwitch", true)));

        // The hands follow the analog zone alone.
        prefs().edit().putBoolean("isAnalogSwitch", true).putBoolean("isDigitalSwitch", false)
                .putString("analogTimeZoneSelectedId", "Etc/GMT-6").commit();
        Bitmap analog;
        Bitmap digitalMoved;
        int minute;
        do {
            minute = minuteDegrees();
            analog = face("digitalTimeZoneSelectedId", "Etc/GMT-6");
            digitalMoved = face("digitalTimeZoneSelectedId", "Etc/GMT+6");
        } while (minute != minuteDegrees());
        assertTrue(sameRegion(analog, digitalMoved, 40, 40, 240, 170));
        assertFalse(sameRegion(analog, face("analogTimeZoneSelectedId", "Asia/Kolkata"), 40, 40, 240, 170));
    }

    @Test
    public void slotsShowDateStepsBatteriesWeatherAndThirdPartyData() throws IOException {
        prefs().edit().putBoolean("isAnalogSwitch", false).commit();
        Bitmap plain = widgetFace();
        assertFalse(sameRegion(plain, face("dateFormat", 0), 80, 80, 200, 100));

        Bitmap noSteps = face("isStepSwitch", true);
        assertFalse(sameRegion(noSteps, face("stepsTotal", 12345), 101, 100, 179, 120));

        Bitmap full = face("isPhoneSwitch", true);
        prefs().edit().putBoolean("isWatchSwitch", true).commit();
        assertFalse(sameRegion(full, face("phoneBattery", "57%"), 65, 123, 111, 169));
        assertFalse(sameRegion(full, face("watchBattery", "5%"), 65, 123, 111, 169));

        Bitmap noData = face("isWeatherSwitch", true);
        new PelteraData(app(), "data", "TEST_KEY").putInt("weatherCondition", 32);
        Bitmap clear = widgetFace();
        assertFalse(sameRegion(noData, clear, 170, 123, 216, 155));

        // Third-party data needs all seven fields; with fewer the slot stays empty.
        prefs().edit().putBoolean("isThirdPartyCompWeather", true).commit();
        Bitmap empty = face("COMPLICATION_WEATHER_DATA", "");
        assertFalse(sameRegion(clear, empty, 170, 123, 216, 169));
        assertTrue(sameRegion(empty, face("COMPLICATION_WEATHER_DATA", "false_Hi"), 170, 123, 216, 169));
        assertFalse(sameRegion(empty, face("COMPLICATION_WEATHER_DATA", "false_Hi_there_-1_-1_-1_false"), 170, 123, 216, 169));

        // A slot whose data asks for an icon shows the icon file once it is there.
        File icons = new File(Environment.getDataDirectory() + "/data/" + app().getPackageName() + "/icons/");
        File icon = new File(icons, "BlackLeather_COMPLICATION_WEATHER_icon.png");
        icon.delete();
        Bitmap noIcon = face("COMPLICATION_WEATHER_DATA", "true_UV_3_-1_-1_-1_false");
        icons.mkdirs();
        Bitmap disc = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(disc).drawCircle(20, 20, 20, white);
        try (FileOutputStream out = new FileOutputStream(icon)) {
            disc.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertFalse(sameRegion(noIcon, widgetFace(), 170, 123, 216, 169));
    }
}
