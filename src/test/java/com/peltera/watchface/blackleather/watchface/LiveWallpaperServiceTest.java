/*
 * Drives the wallpaper engine of LiveWallpaperService through the calls a host makes, and reads
 * where the face lands from a 480 × 800 bitmap that stands in for the screen. The fake holder
 * counts each lockCanvas as one frame and returns a canvas on that bitmap. capAt advances the main
 * looper so the next frame is drawn before a pixel is sampled. The test moves the face by changing
 * preferences and wallpaper offsets, then checks that frames stop while the engine is hidden.
 */
package com.peltera.watchface.blackleather.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.peltera.watchface.blackleather.Faces.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {
    /**
     * Matches the 480 × 800 frame that getSurfaceFrame and onSurfaceChanged report, so every drawn
     * pixel stays readable afterwards.
     */
    private final Bitmap surface = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    /**
     * Counts lockCanvas calls; the visibility checks compare it before and after idle periods.
     */
    private int frames;

    /**
     * The surface that the host hands to the engine, here a Bitmap's canvas.
     */
    private final SurfaceHolder holder = new SurfaceHolder() {
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        // Each frame draws straight into the shared bitmap, and unlockCanvasAndPost does nothing,
        // so the last frame's pixels remain.
        public Canvas lockCanvas() {
            frames++;
            return new Canvas(surface);
        }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { }
        public Rect getSurfaceFrame() { return new Rect(0, 0, 480, 800); }
        public Surface getSurface() { return null; }
    };

    /**
     * Whether the face's grey centre cap is at (x, y) after the next frame.
     */
    private boolean capAt(int x, int y) {
        // Advances the main looper by 20 ms so a pending frame is drawn before sampling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        int pixel = surface.getPixel(x, y);
        // Only red and blue are checked, each within 10 of 0x9E; green is ignored.
        return Math.abs(Color.red(pixel) - 0x9E) < 10 && Math.abs(Color.blue(pixel) - 0x9E) < 10;
    }

    @Test
    public void framesLandOnTheSurfaceAtTheChosenPlaceWhileVisible() {
        // Creates the service through Robolectric and asks it for an engine, which the host would
        // do.
        WallpaperService.Engine engine = Robolectric.buildService(LiveWallpaperService.class).create().get().onCreateEngine();
        // The engine gets its create, surface and size calls in the host's order, and becomes
        // visible last.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);

        // A 320 px face in a 474 px frame: placement 2 puts the frame 2.5% below the top.
        assertTrue(capAt(240, 20 + 237));
        int pixel = surface.getPixel(240, 257 + 200);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x60) < 10 && Math.abs(Color.blue(pixel) - 0x8B) < 10);
        // No engine call follows the commit, so the next frame must read the new placement itself:
        // the frame ends at y 528, and the cap sits 237 px above that, at 291.
        prefs().edit().putInt("wallpaperPlacement", 3).commit();
        assertTrue(capAt(240, 528 - 237));
        // Placement 1 puts the frame's bottom at 688, so the cap lands at 688 − 237 = 451.
        prefs().edit().putInt("wallpaperPlacement", 1).commit();
        assertTrue(capAt(240, 688 - 237));
        prefs().edit().putInt("wallpaperSize", 0).commit();
        engine.onOffsetsChanged(0.25f, 0f, 0.25f, 0f, -120, 0);
        // The cap moves from x 240 to 360, 120 px across, while y stays at 451.
        assertTrue(capAt(360, 451));

        engine.onVisibilityChanged(false);
        // While hidden, a full second passes without one lockCanvas.
        int shown = frames;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, frames);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 100 ms of visibility must give at least three frames.
        assertTrue(frames > shown + 2);
        engine.onDestroy();
    }
}
