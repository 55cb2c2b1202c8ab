/*
 * Checks the two home-screen clock widgets through helpers that place a widget, send it broadcasts
 * and return its rendered bitmap. Placing a widget sets its active flag, starts RefreshService and
 * draws a 320 px face at the current time inside a frame whose colour comes from "widgetImage".
 * RefreshService keeps running until both widget kinds are disabled. While it runs, battery
 * broadcasts become a "phoneBattery" text and time ticks produce a fresh widget bitmap.
 */
package com.peltera.watchface.blackleather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;

import com.peltera.watchface.blackleather.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.peltera.watchface.blackleather.Faces.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

    /**
     * Each colour channel may differ by less than 10 and alpha is ignored; a failure reports the
     * actual pixel in hex.
     */
    private static void assertColorNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 10
                && Math.abs(Color.green(expected) - Color.green(actual)) < 10
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 10);
    }

    @Test
    public void placingLargeWidgetShowsFaceAtCurrentTimeInChosenFrameAndStartsClock() {
        prefs().edit().putBoolean("isDigitalSwitch", false).putBoolean("isDateSwitch", false).commit();
        // The minute may roll over during placement, so the angle is taken before and after, and
        // the hand may match either one.
        int before = minuteDegrees();
        int id = placeWidget(ClockWidgetLarge.class);
        int after = minuteDegrees();

        assertTrue(prefs().getBoolean("isLargeWidgetActive", false));
        assertEquals(new ComponentName(app(), RefreshService.class), shadowOf(app()).getNextStartedService().getComponent());
        // A 320 px widget image; the face fills 1/1.4 of it, so the minute hand reaches 86 px.
        Bitmap widget = widgetBitmap(id);
        assertEquals(320, widget.getWidth());
        assertTrue(brightAlong(widget, 160, 160, before, 70) || brightAlong(widget, 160, 160, after, 70));
        // Checking the opposite direction (after + 180) shows that a single hand was drawn, not a
        // line through the centre.
        assertFalse(brightAlong(widget, 160, 160, after + 180, 70));
        // The face is 320 / 1.4 ≈ 229 px across, a radius of about 114. Point (160, 300) is 140 px
        // below the centre, which puts it on the frame outside the face.
        assertColorNear(0xFF607D8B, widget.getPixel(160, 300));

        prefs().edit().putInt("widgetImage", 5).commit();
        // A new "widgetImage" takes effect only after updateWidgets redraws the placed widgets.
        Utils.updateWidgets(app(), prefs());
        assertColorNear(0xFFE91E63, widgetBitmap(id).getPixel(160, 300));
    }

    @Test
    public void removingOneKindKeepsTheClockUntilBothAreGone() {
        placeWidget(ClockWidgetLarge.class);
        int small = placeWidget(ClockWidgetSmall.class);
        assertTrue(prefs().getBoolean("isSmallWidgetActive", false));
        assertNotNull(widgetBitmap(small));

        // With the small widget still placed, disabling the large one clears only its flag and
        // stops no service.
        sendTo(ClockWidgetLarge.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertFalse(prefs().getBoolean("isLargeWidgetActive", true));
        assertNull(shadowOf(app()).getNextStoppedService());

        sendTo(ClockWidgetSmall.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertEquals(new ComponentName(app(), RefreshService.class), shadowOf(app()).getNextStoppedService().getComponent());
    }

    @Test
    public void clockServiceStoresBatteryLevelAndRedrawsEachMinute() {
        // The phone battery is drawn only while this switch is on.
        prefs().edit().putBoolean("isPhoneSwitch", true).commit();
        int id = placeWidget(ClockWidgetSmall.class);
        Bitmap full = widgetBitmap(id);
        // The service is created directly so that it is running when the broadcasts below are
        // sent.
        Robolectric.buildService(RefreshService.class).create();

        // 57 out of a scale of 100 is stored as "57%".
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Delivers the pending broadcast before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("57%", prefs().getString("phoneBattery", null));
        // The watch slot, left of the centre, shows the new text.
        Bitmap battery = widgetBitmap(id);
        assertFalse(sameRegion(full, battery, 80, 140, 140, 190));

        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // This checks for a new bitmap object, not new pixels, since the minute may not have
        // changed.
        assertNotSame(battery, widgetBitmap(id));
    }
}
