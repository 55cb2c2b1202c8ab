package com.peltera.watchface.blackleather;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.TimeZone;

import static com.peltera.watchface.blackleather.Faces.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The next frames of the preview loop, one second on, copied.
     */
    private static Bitmap frameAfterASecond(Bitmap face) throws InterruptedException {
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return face.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Test
    public void previewShowsTheTimeAndRedrawsOnlyWhileResumed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int before = minuteDegrees();
        Bitmap face = shownFace(controller.get().findViewById(R.id.watch_face));
        assertEquals(320, face.getWidth());
        // The second hand or its shadow can lie over the minute hand for two frames in a row.
        boolean minuteShown = false;
        for (int frame = 0; frame < 3 && !minuteShown; frame++) {
            if (frame > 0) {
                before = minuteDegrees();
                frameAfterASecond(face);
            }
            minuteShown = brightAlong(face, 160, 160, before, 105) || brightAlong(face, 160, 160, minuteDegrees(), 105);
        }
        assertTrue(minuteShown);

        Bitmap first = face.copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(first.sameAs(frameAfterASecond(face)));

        controller.pause();
        Bitmap paused = face.copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(paused.sameAs(frameAfterASecond(face)));
        controller.resume();
        assertFalse(paused.sameAs(frameAfterASecond(face)));
    }

    @Test
    public void timeZoneChangeMovesTheDigitalTime() throws Exception {
        TimeZone original = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-6"));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ImageView image = controller.get().findViewById(R.id.watch_face);
            Bitmap face = shownFace(image);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            Bitmap before = frameAfterASecond(face);

            app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kolkata"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertFalse(sameRegion(before, face, 103, 211, 217, 261));

            controller.pause().stop().destroy();
            assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).isEmpty());
        } finally {
            TimeZone.setDefault(original);
        }
    }
}
