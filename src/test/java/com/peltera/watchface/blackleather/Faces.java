package com.peltera.watchface.blackleather;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.blackleather.watchface.DrawWatchFace;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's settings, the host's widget calls and pixel reading.
 */
public final class Faces {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("BlackLeather_Prefs", 0);
    }

    /**
     * Places a widget as the host does: onEnabled for the first of its kind, then its first update.
     */
    public static int placeWidget(Class<? extends AppWidgetProvider> provider) {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, R.layout.widget_clock);
    }

    public static void sendTo(Class<? extends AppWidgetProvider> provider, String action) {
        app().sendBroadcast(new Intent(action).setComponent(new ComponentName(app(), provider)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Bitmap widgetBitmap(int id) {
        ImageView image = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id).findViewById(R.id.widget_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * The face in widget mode at 200 px, in its 280 px widget bitmap with the centre at (140, 140).
     */
    public static Bitmap widgetFace() {
        DrawWatchFace drawWatchFace = new DrawWatchFace(app(), null, true, 200);
        drawWatchFace.createWatchWidget();
        return drawWatchFace.getWidgetBitmap();
    }

    /**
     * Waits for the face that DrawWatchFace sets up in the background to reach the ImageView.
     */
    public static Bitmap shownFace(ImageView image) throws InterruptedException {
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    public static boolean bright(Bitmap bitmap, float x, float y) {
        int color = bitmap.getPixel(Math.round(x), Math.round(y));
        return Color.red(color) > 200 && Color.green(color) > 200 && Color.blue(color) > 200;
    }

    /**
     * Whether the pixel at radius r from the centre, in the direction of a clock hand at degrees
     * (0 is 12 o'clock), is bright.
     */
    public static boolean brightAlong(Bitmap bitmap, float centerX, float centerY, double degrees, float r) {
        return bright(bitmap, centerX + (float) (r * Math.sin(Math.toRadians(degrees))),
                centerY - (float) (r * Math.cos(Math.toRadians(degrees))));
    }

    public static int minuteDegrees() {
        return Calendar.getInstance().get(Calendar.MINUTE) * 6;
    }

    /**
     * How many pixels are within 12 of the colour in each channel.
     */
    public static int count(Bitmap bitmap, int color) {
        int found = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(pixel) - Color.red(color)) < 12 && Math.abs(Color.green(pixel) - Color.green(color)) < 12
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 12) {
                    found++;
                }
            }
        }
        return found;
    }

    public static boolean sameRegion(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
