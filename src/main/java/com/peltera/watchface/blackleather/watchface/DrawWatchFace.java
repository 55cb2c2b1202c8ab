/*
 * Renders an analog watch face with complication slots into one square off-screen bitmap. That
 * bitmap is then shown in an ImageView, wrapped in a frame image for a home-screen widget, or
 * copied onto a live-wallpaper canvas. Setup runs setupEverything, scaleAllImages and
 * setPaintTextSizes in that order, either on a thread-pool thread through SetupTask (followed by a
 * self-reposting redraw Runnable) or synchronously in createWatchWidget. Each onDraw paints the
 * background, then the digital, battery, date, weather and step slots from SharedPreferences flags
 * and underscore-separated data strings, then the hands, and finally clips the result with the
 * mask bitmap. Colours travel from preferences into paint colour filters through setupOptions, and
 * the ambient and screenMode preferences choose outline drawing over the full artwork.
 * drawBackground sets drawAmbient, which the slot code reads later in the same frame, so that
 * order has to be kept.
 */
package com.peltera.watchface.blackleather.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.blackleather.R;
import com.peltera.watchface.blackleather.utils.DateFormatter;
import com.peltera.watchface.blackleather.utils.PelteraData;
import com.peltera.watchface.blackleather.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds all drawing state for one face: the preference handle, calendars, paints, scaled bitmaps
 * and the output bitmap with its canvas. The GoogleApiClient callbacks near the end only log, and
 * onConnected also clears stepsRequested. An instance is not usable until createWatch or
 * createWatchWidget has run setup, because almost every field starts null and the drawing code
 * dereferences them without checks.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Placed between hour and minute in the built-in digital clock, so hour 9 and minute 5 produce
     * "9:05" in 12-hour mode and "09:05" in 24-hour mode.
     */
    static final String DIGITAL_COLON_STRING = ":";
    /**
     * Colour ids for setupOptions; only some have a branch there.
     */
    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int GLOW_COLOR = 6;
    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    /**
     * Applied in the outline ambient branches of setAmbientScreenColors. There it sets multiply
     * filters on the ambient paints and the hand paint, and the plain colour of the tick strokes.
     */
    public static final int AMBIENT_COLOR = 9;
    public static final int NUMBER_COLOR = 10;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int HANDS_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;

    private final String TAG = "DrawWatchFace";
    /**
     * When true, onDraw leaves the ImageView alone, and the frame reaches the screen only through
     * setLiveWallpaper(Canvas, float). resetEverything switches it on after rebuilding.
     */
    private boolean isLiveWallpaper = false;

    /**
     * Values of the "screenMode" pref.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    /**
     * Filled from the pref by setThemeColors. However, drawBackground, drawAnalog, drawNumbers and
     * setAmbientScreenColors read the "screenMode" pref directly, so a pref change takes effect on
     * the next frame even if this field is not refreshed.
     */
    private int screenMode;
    private int backgroundColor;
    private int highlightColor;
    private int numbersColor;
    private int secondsColor;
    private int minutesColor;
    private int hoursColor;
    private int textColor;
    private int ambientColor;
    private int messageIncrement = 0;
    /**
     * Text of the built-in weather slot. setupEverything assigns a fixed value, and setWeather,
     * called later from scaleAllImages, replaces it through setTemp with the stored temperature
     * followed by a degree sign.
     */
    private String currentTemp = "-°";

    private Paint watchBatteryTextPaint;
    /**
     * Draws the second-hand bitmap. setupOptions(SECONDS_COLOR) gives it a multiply filter, so a
     * white hand takes on the seconds colour while its shading is kept.
     */
    private Paint colorSecondsTintBitmapPaint;
    private Paint phoneBatteryTextPaint;
    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;
    private Paint stepTextPaint;
    private Paint weatherTextPaint;
    /**
     * Stroke for the full track of a ranged-value complication: a straight bar in the digital
     * slot, a 340° arc in the watch and weather slots. It is drawn only outside ambient.
     */
    private Paint compRangedValue1Paint;
    /**
     * Stroke for the progress part of a ranged value, drawn over the track. Its colour follows the
     * seconds colour set by setupOptions(SECONDS_COLOR).
     */
    private Paint compRangedValue2Paint;
    private Paint shortcutPaint;
    /**
     * Draws small-image complications in ambient. Its colour matrix has saturation 0, so every
     * pixel becomes a grey of its own luminance.
     */
    private Paint shortcutBWPaint;
    /**
     * Outlines each slot in ambient. Style and colour are set to stroke and white just before each
     * use, and its multiply filter from setupOptions(AMBIENT_COLOR) turns that white into the
     * ambient colour.
     */
    private Paint ambientCirclePaint;
    /**
     * Strokes the twelve hour ticks of the ambient dial. Its colour is set directly rather than by
     * a filter, because the ticks are lines and not bitmaps.
     */
    private Paint tickPaint;

    private float watchBatteryIcon_yOffset;
    private float watchBatteryText_yOffset;
    private float watchBattery_xOffset;
    private float phoneBatteryIcon_yOffset;
    private float phoneBatteryText_yOffset;
    private float phoneBattery_xOffset;
    private float digital_amPm_xOffset;
    private float digital_amPm_yOffset;
    private float digital_time_xOffset;
    private float digital_time_yOffset;
    private String digital_mAmString;
    private String digital_mPmString;
    /**
     * The four weather offsets are shared with the step slot, which overwrites them with its own
     * positions. Each slot recomputes them right before drawing, so no value carries over from one
     * slot to another.
     */
    private float mYOffset_weatherIcon;
    private float mYOffset_weatherText;
    private float mXOffset_weatherIcon;
    private float mXOffset_weatherText;
    private float batteryIcon_xOffset;
    private float batteryText_xOffset;

    /**
     * Wraps palletBitmap, and every draw call of a frame writes into it. It is never cleared
     * between frames, so each frame must repaint the whole face before the mask pass.
     */
    private Canvas canvas;
    /**
     * The rendered face, screenSize pixels square in ARGB_8888. It is handed to the ImageView,
     * drawn into the widget bitmap, or copied onto the wallpaper canvas.
     */
    private Bitmap palletBitmap;
    private Paint backgroundPaint;
    private Paint datePaint;
    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint digitalAmPmPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalColonPaint;

    /**
     * Scaled mask drawable, applied last in onDraw through maskPaint in DST_IN mode.
     */
    private Bitmap maskBitmap;
    private Paint maskPaint;
    /**
     * A second scaled copy of the same mask drawable. It is applied first in onDraw through
     * canvasMaskPaint, also in DST_IN mode.
     */
    private Bitmap canvasMaskBitmap;
    private Paint canvasMaskPaint;

    /**
     * Briefly holds the unscaled mask while setImageScale measures it. It is then recycled and
     * replaced by the scaled background artwork in scaleAllImages, so setImageScale has to run
     * before the background is decoded.
     */
    private Bitmap backgroundBitmap;
    private Bitmap numbersBitmap;
    private Paint backgroundBitmapPaint;
    private Paint numbersBitmapPaint;
    private Bitmap backgroundStringsBitmap;
    /**
     * Fills the dial circle over the background artwork when isBackgroundSwitch is on.
     * setupOptions gives it the background colour at alpha 30 of 255, about 12% opacity, so the
     * artwork still shows through.
     */
    private Paint backgroundColorTintPaint;
    /**
     * Draws every "strings" overlay bitmap. Its multiply filter, set by
     * setupOptions(HIGHLIGHT_COLOR), tints those overlays with the highlight colour.
     */
    private Paint highlightColorTintPaint;
    private Paint highlight1ColorTintPaint;
    /**
     * Draws the ambient step plate. Its multiply filter comes from setupOptions(AMBIENT_COLOR).
     */
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;

    private Bitmap hourHandBitmap;
    private Bitmap hourHandAmbientBitmap;
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap minuteHandAmbientBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandBitmap;
    private Bitmap secondHandShadowBitmap;
    private Bitmap centerBitmap;
    /**
     * Draws hand shadows and the ambient hands. In outline mode it carries the ambient multiply
     * filter; resetHandsFilter replaces it with a fresh white paint that has no filter.
     */
    private Paint clockHandBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;

    /**
     * Each slot has a plate bitmap and a "strings" overlay. The overlay is placed using the
     * plate's size so both line up, and only the overlay is tinted.
     */
    private Bitmap digitalPlateBitmap;
    private Bitmap digitalStringsPlateBitmap;
    private Bitmap stepPlateBitmap;
    private Bitmap stepPlateAmbientBitmap;
    private Bitmap stepStringsPlateBitmap;
    private Bitmap datePlateBitmap;
    private Bitmap dateStringsPlateBitmap;
    private Bitmap watchPhoneWeatherPlateBitmap;
    private Bitmap watchPhoneWeatherStringsPlateBitmap;

    /**
     * Output for widgets, recreated on every widget frame at 1.40 times screenSize (400 gives 560
     * px), with the face centred and the frame image on top. getWidgetBitmap reads it.
     */
    private Bitmap widgetBitmap;

    /**
     * Frame image chosen by the widgetImage pref and loaded with a target of 1.48 times
     * screenSize. It is drawn over the face for widgets and live wallpaper.
     */
    private Bitmap emptyWatch;

    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap weatherIconBitmap;
    private Paint watchBitmapPaint;
    private Paint phoneBitmapPaint;
    private Paint weatherBitmapPaint;

    private Bitmap stepCounterBitmap;

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    /**
     * Source of the stored temperature and weather condition, read through getInt with defaults 0
     * and -1.
     */
    private PelteraData pelteraData;
    private Context context;

    private RemoteViews remoteViews;
    /**
     * May be null; onDraw checks it before handing over the frame.
     */
    private ImageView imageView;

    private boolean isRound;

    /**
     * The analog and digital clocks keep separate calendars so each can follow its own time-zone
     * pref. setTimeZones and the time-zone receiver set their zones.
     */
    private Calendar analogCalendar;
    private Calendar digitalCalendar;
    private Date date;
    protected Time time;

    /**
     * The slot centres are public and recomputed from the canvas size each time their slot draws.
     * They stay 0 until the first frame that draws that slot.
     */
    public float digitalCenterX;
    public float digitalCenterY;

    public float stepCenterX;
    public float stepCenterY;

    public float weatherCenterX;
    public float weatherCenterY;

    public float watchCenterX;
    public float watchCenterY;

    public float phoneCenterX;
    public float phoneCenterY;

    public float dateCenterX;
    public float dateCenterY;

    /**
     * First line produced by DateFormatter. setDateStrings keeps the previous value when the
     * formatter returns null for it.
     */
    private String dateString1;
    private String dateString2;

    private float date_xOffset;
    private float date_yOffset;

    private String steps;
    /**
     * Read from the "stepsTotal" pref on each frame that draws the built-in step slot.
     */
    private int stepsTotal = 0;

    private AppWidgetManager appWidgetManager;
    private ComponentName thisWidget;
    /**
     * Half of screenSize, set in scaleAllImages. It is the pivot for every hand and the centre of
     * the tick ring.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Switches many branches: thicker strokes and longer ticks, no second hand or digital seconds,
     * and no time-zone receiver or redraw handler. It also turns on a per-frame refresh of
     * weather, frame and colours, and sends output into widgetBitmap instead of the ImageView.
     */
    private boolean isWidget;
    /**
     * Side of the square output in pixels. screenWidth, screenHeight, the centre and every size
     * derived from them come from it.
     */
    private int screenSize;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set by onVisibilityChanged with either argument. Until then onDraw skips background, slots
     * and hands but still applies the masks.
     */
    private boolean isWatchfaceReady = false;
    /**
     * Cleared while scaleAllImages or setWeather replaces bitmaps. While it is false, onDraw
     * paints only a black disc instead of the face.
     */
    private boolean drawClock;
    private int tempInCelcius;
    private int tempInFahrenheit;

    private SimpleDateFormat dayOfWeekFormat;
    private DateFormat dateFormat;
    /**
     * Created on the main thread in onPostExecute, and only when not a widget. start,
     * endWatchRefresh and updateSeconds do nothing while it is null.
     */
    private Handler mHandler;
    /**
     * Draws a frame and then reposts itself after the updateTime pref in milliseconds. The default
     * of 20 gives roughly 50 frames a second.
     */
    private Runnable refreshWatchRunnable;

    /**
     * Set by drawBackground at the start of each frame and read by every slot in
     * drawComplications, so drawBackground must run before the slots.
     */
    private boolean drawAmbient;

    /**
     * Slot ids. They pick the layout in drawComplications and the icon file name in getIcon.
     * COMPLICATION_PHONE has no layout, and drawDigital does not request it.
     */
    public static final int COMPLICATION_DIGITAL = 0;
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;

    /**
     * Only stores its arguments. Prefs, paints and bitmaps stay null until createWatch or
     * createWatchWidget runs setup.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Runs setup off the main thread. Errors, OutOfMemoryError included, are logged and cancel the
     * task, so onPostExecute, which starts drawing, does not run with fields left null.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        /**
         * The order below matters. setupEverything creates the prefs and paints that
         * scaleAllImages colours, and scaleAllImages sets screenWidth, which setPaintTextSizes
         * multiplies by. Run first, setPaintTextSizes would see screenWidth 0 and set every text
         * size to 0.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
                // cancel(false) only marks the task as cancelled; the thread is not interrupted,
                // and the return below still ends doInBackground normally.
                cancel(false);
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
                cancel(false);
            }


            return null;
        }

        /**
         * Runs on the main thread after a successful setup. It marks the face visible, which
         * registers the time-zone receiver and builds the date formats, and records that setup is
         * done. For a non-widget it then creates the Handler on the main looper together with the
         * self-reposting Runnable.
         */
        @Override
        protected void onPostExecute(final Void result) {
            onVisibilityChanged(true);
            // commit() writes synchronously, so the flag is stored before the first frame is
            // drawn.
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            if (!isWidget()) {
                mHandler = new Handler();

                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        // The next frame is posted only after this one is drawn, so a slow frame
                        // pushes the following ones back instead of stacking them.
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
                    }
                };
            }

            // Set the proper Watch Time zone before starting the watch draw.
            setTimeZones();

            // Draws one frame now. run() below draws again and schedules the next, so the refresh
            // loop starts here and lasts until endWatchRefresh.
            onDraw();
            refreshWatchRunnable.run();
        }
    }

    /**
     * Synchronous version of setup for widgets, run on the calling thread. It follows the same
     * order as SetupTask, marks the face visible, and then draws one frame. Being synchronized,
     * two calls on the same instance cannot interleave.
     */
    public synchronized void createWatchWidget() {

        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        onVisibilityChanged(true);

        // When the phone battery pref is missing or equals its default "100%", asks Utils to run
        // the refresh service with the "Start" action.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start");
        }

        // Marks setup as finished, mirroring onPostExecute on the asynchronous path.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

        onDraw();
    }

    /**
     * Returns at once. Setup runs on AsyncTask's thread pool, and drawing begins in onPostExecute
     * when setup succeeds.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Posts the redraw Runnable after one updateTime delay. It is used to resume after
     * endWatchRefresh, and does nothing before onPostExecute has created the handler.
     */
    public void start() {
        if (mHandler != null) {
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
        }
    }

    private static final int MSG_UPDATE_TIME = 0;
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;

    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
    private boolean digitalMute;
    // Typeface used for the text paints.
    private Typeface DIGITAL_NORMAL_TYPEFACE;
    private boolean digital_mLowBitAmbient;
    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;
    private float digital_mLineHeight;

    /**
     * Passed to DateFormatter together with dateLines and the dateFormat pref to choose the date
     * text.
     */
    private boolean isAbrev = false;

    /**
     * Number of lines requested from DateFormatter; only the first line is drawn.
     */
    private int dateLines = 1;

    /**
     * Builds everything that does not depend on artwork size: prefs, data store, output bitmap and
     * canvas, every paint, the calendars and the theme colours. The drawWatchfaceSetup pref is
     * written false here and set true only when createWatchWidget or onPostExecute finishes.
     */
    private void setupEverything() {
        Resources resources = context.getResources();

        // Every later read and write of settings goes through this one private preference file.
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        // Opens the store that the weather code reads later through getInt.
        pelteraData = new PelteraData(context,
                "data", "PLACEHOLDER_DATA_KEY");
        // Written false at the start of setup; the two finishing paths write it true.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();
        time = new Time();

        // Must be set before the first createTextPaint call below, which reads it.
        DIGITAL_NORMAL_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        // Initializes paint objects for watchOutline.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setFilterBitmap(true);

        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        backgroundColorTintPaint = new Paint();
        // Default colours for the tint paints. setThemeOptions in scaleAllImages replaces them
        // with the colours from the prefs.
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

        highlight1ColorTintPaint = new Paint();
        highlight1ColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        highlight1ColorTintPaint.setAntiAlias(true);
        highlight1ColorTintPaint.setStyle(Paint.Style.FILL);
        highlight1ColorTintPaint.setTextAlign(Paint.Align.CENTER);

        highlightColorTintPaint = new Paint();
        highlightColorTintPaint.setColor(context.getResources().getColor(R.color.dark_red));
        highlightColorTintPaint.setAntiAlias(true);
        highlightColorTintPaint.setStyle(Paint.Style.FILL);
        highlightColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(3f);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientColorTintPaint.setFilterBitmap(true);

        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(2f);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        ambientCirclePaint = new Paint();
        ambientCirclePaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCirclePaint.setAlpha(255);
        ambientCirclePaint.setAntiAlias(true);
        ambientCirclePaint.setStyle(Paint.Style.FILL);
        // The dash pattern is replaced right below. Widgets get 10 px strokes with 25 px dashes
        // and 16 px gaps; others get 2 px strokes with 10 px dashes and 8 px gaps. The dashes show
        // only because each use first switches the style to STROKE.
        ambientCirclePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));
        ambientCirclePaint.setTextAlign(Paint.Align.CENTER);
        if (isWidget()) {
            ambientCirclePaint.setStrokeWidth(10f);
            ambientCirclePaint.setPathEffect(new DashPathEffect(new float[]{25, 16}, 0));
        } else {
            ambientCirclePaint.setStrokeWidth(2f);
            ambientCirclePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));
        }

        // Ticks are drawn without anti-aliasing. The 3 px width set next is then overwritten by 10
        // px for widgets or 2 px otherwise.
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.white));
        tickPaint.setStrokeWidth(3f);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setAntiAlias(false);
        tickPaint.clearShadowLayer();
        if (isWidget()) {
            tickPaint.setStrokeWidth(10f);
        } else {
            tickPaint.setStrokeWidth(2f);
        }

        // Two calendars let the analog and digital clocks show different time zones.
        analogCalendar = Calendar.getInstance();
        digitalCalendar = Calendar.getInstance();
        date = new Date();

        // Needs the calendars just created and the prefs opened above.
        setTimeZones();

        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";

        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        // Text paints use CENTER alignment unless noted otherwise, so the x given to drawText is
        // the middle of the text.
        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);

        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        // Minute and colon start black. setupOptions(TEXT_COLOR) during scaleAllImages gives them
        // the text colour.
        digitalMinutePaint.setColor(resources.getColor(R.color.black));

        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.black));

        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        // Icon paints tint through a colour filter rather than their own colour, because
        // drawBitmap ignores a paint's colour for bitmaps that have colour of their own.
        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.black));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_ATOP replaces the colour of every non-transparent icon pixel while keeping its
        // alpha, so icons become flat silhouettes. This one black filter is shared by the watch,
        // phone and weather icon paints until setupOptions or setColor gives them new ones.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);

        // Also used to draw some complication icons, which then take its SRC_ATOP filter.
        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.black));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);

        weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        // Alignment for long text is set just before each use, because the step slot switches it
        // to LEFT and the others to CENTER.
        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));

        // Ranged-value strokes are 15 px for widgets and 4 px otherwise, with round caps so the
        // ends of the bar and arc are rounded.
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        if (isWidget()) {
            compRangedValue1Paint.setStrokeWidth(15);
        } else {
            compRangedValue1Paint.setStrokeWidth(4);
        }
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if (isWidget()) {
            compRangedValue2Paint.setStrokeWidth(15);
        } else {
            compRangedValue2Paint.setStrokeWidth(4);
        }
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.black));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(filter);

        // Initializes paint objects for watchHands.
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        // Draws the hour hand; setupOptions(HOURS_COLOR) gives it a multiply filter.
        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        // Initializes paint objects for number ring.
        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.black));
        numbersBitmapPaint.setFilterBitmap(true);

        // Initializes paint objects for mask.
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the existing pixels only where the mask is opaque and scales their alpha by
        // the mask's, which clips the face to the mask outline.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Initializes paint objects for shortcuts
        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);

        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        // Saturation 0 turns a shortcut image to greyscale for ambient.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter2 = new ColorMatrixColorFilter(matrix);
        shortcutBWPaint.setColorFilter(filter2);

        // Only reads the colours from the prefs into fields; they reach the paints when
        // scaleAllImages calls setThemeOptions.
        setThemeColors();

        // The weather condition is read here too, but the icon itself is chosen in setWeather.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        currentTemp = "13°";
    }

    /**
     * Each colour falls back to a resource colour when its pref is missing.
     */
    private void setThemeColors() {
        backgroundColor = sharedPrefs.getInt("backgroundColorPicker",
                context.getResources().getColor(R.color.holo_blue_dark));
        highlightColor = sharedPrefs.getInt("highlightColorPicker",
                context.getResources().getColor(R.color.white));
        numbersColor = sharedPrefs.getInt("numberColorPicker",
                context.getResources().getColor(R.color.white));
        secondsColor = sharedPrefs.getInt("secondsColorPicker",
                context.getResources().getColor(R.color.holo_blue_light));
        minutesColor = sharedPrefs.getInt("minutesColorPicker",
                context.getResources().getColor(R.color.white));
        hoursColor = sharedPrefs.getInt("hoursColorPicker",
                context.getResources().getColor(R.color.white));
        textColor = sharedPrefs.getInt("textColorPicker",
                context.getResources().getColor(R.color.white));
        ambientColor = sharedPrefs.getInt("ambientColorPicker",
                context.getResources().getColor(R.color.white));
        // A missing screenMode falls back to outline mode.
        screenMode = sharedPrefs.getInt("screenMode",
                OUTLINE_MODE);
    }

    private Resources getResources() {
        return context.getResources();
    }

    // Set the color for a paint object.
    public void setThemeOptions() {
        // Applies the seven theme colours. AMBIENT_COLOR is not applied here, so callers run
        // resetHandsFilter first to drop the ambient filter left on the hand paint.
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(HIGHLIGHT_COLOR, highlightColor);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT_COLOR, textColor);

    }

    // Set the color for a paint object.
    public void setupOptions(int paintObject, int paintColor) {

        // Background is tested on its own rather than in the chain below. The remaining ids are
        // chained; ids without a branch, such as BACKGROUND1_COLOR or TEXT2_COLOR, change nothing.
        if (paintObject == BACKGROUND_COLOR) {
            backgroundColorTintPaint.setColor(paintColor);
            backgroundColorTintPaint.setAlpha(30);
        }

        if (paintObject == HIGHLIGHT_COLOR) {
            // MULTIPLY scales each pixel's channels by the colour's. White leaves the artwork
            // unchanged, while a grey pixel of 128 under pure red becomes (128, 0, 0).
            PorterDuffColorFilter filter = new PorterDuffColorFilter(paintColor, PorterDuff.Mode.MULTIPLY);
            highlightColorTintPaint.setColorFilter(filter);
        } else if (paintObject == NUMBER_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(paintColor, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(filter);
        } else if (paintObject == SECONDS_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(paintColor, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(filter);
            // The seconds colour also drives the digital seconds text and the progress stroke of
            // ranged values.
            digitalSecondsPaint.setColor(paintColor);
            compRangedValue2Paint.setColor(paintColor);
        } else if (paintObject == MINUTES_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(paintColor, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(filter);
        } else if (paintObject == HOURS_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(paintColor, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter);
        } else if (paintObject == TEXT_COLOR) {
            // The text colour goes to every text paint directly and to the icon paints as an
            // SRC_ATOP filter. stepTextPaint gets both because some slots draw icons with it.
            digitalHourPaint.setColor(paintColor);
            digitalMinutePaint.setColor(paintColor);
            digitalAmPmPaint.setColor(paintColor);
            digitalColonPaint.setColor(paintColor);

            weatherTextPaint.setColor(paintColor);
            stepTextPaint.setColor(paintColor);
            datePaint.setColor(paintColor);
            watchBatteryTextPaint.setColor(paintColor);
            complicationTextPaint.setColor(paintColor);
            complicationLongTextPaint.setColor(paintColor);
            phoneBatteryTextPaint.setColor(paintColor);

            PorterDuffColorFilter filter = new PorterDuffColorFilter(paintColor,
                    PorterDuff.Mode.SRC_ATOP);
            weatherBitmapPaint.setColorFilter(filter);
            stepTextPaint.setColorFilter(filter);
            watchBitmapPaint.setColorFilter(filter);
            phoneBitmapPaint.setColorFilter(filter);
        } else if (paintObject == AMBIENT_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(paintColor, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(filter);
            ambientCircleCenterPaint.setColorFilter(filter);
            ambientCirclePaint.setColorFilter(filter);
            // Ticks take the colour directly, while the hand paint gets the multiply filter, so
            // the ambient hand bitmaps are tinted.
            tickPaint.setColor(paintColor);
            clockHandBitmapPaint.setColorFilter(filter);
        }
    }

    /**
     * Replaces the hand paint with a new white, bitmap-filtered paint that has no colour filter,
     * which undoes setupOptions(AMBIENT_COLOR) on it.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    // Set the color for a paint object.
    public void setAmbientScreenColors() {
        // In ambient, or when always-ambient is set while interactive, the colours depend on
        // screenMode. Outline uses the ambient colour for text, seconds and ambient paints.
        // Grayscale sets every theme slot to white, and multiplying by white leaves the artwork in
        // its own colours. Any other mode restores the theme. Outside both states, the theme is
        // restored.
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                // setColor colours all text and icons, digital seconds included. The setupOptions
                // calls then add the seconds bitmap filter, the ranged stroke colour and the
                // ambient filters.
                setColor(sharedPrefs.getInt("ambientColorPicker",
                        context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, Color.WHITE);
                setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
                setupOptions(NUMBER_COLOR, Color.WHITE);
                setupOptions(SECONDS_COLOR, Color.WHITE);
                setupOptions(MINUTES_COLOR, Color.WHITE);
                setupOptions(HOURS_COLOR, Color.WHITE);
                setupOptions(TEXT_COLOR, Color.WHITE);
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else {
            // Always-ambient while interactive follows exactly the same three-way choice as real
            // ambient.
            if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    setColor(sharedPrefs.getInt("ambientColorPicker",
                            context.getResources().getColor(R.color.white)));
                    setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                    resetHandsFilter();
                    setupOptions(BACKGROUND_COLOR, Color.WHITE);
                    setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
                    setupOptions(NUMBER_COLOR, Color.WHITE);
                    setupOptions(SECONDS_COLOR, Color.WHITE);
                    setupOptions(MINUTES_COLOR, Color.WHITE);
                    setupOptions(HOURS_COLOR, Color.WHITE);
                    setupOptions(TEXT_COLOR, Color.WHITE);
                } else {
                    resetHandsFilter();
                    setThemeOptions();
                }
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        }
    }

    /**
     * Uses the shared typeface, which setupEverything sets before any caller reaches this.
     */
    private Paint createTextPaint(int textColor) {
        return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);
    }

    /**
     * Anti-aliased paint with the given colour and typeface; size and alignment are left to the
     * caller.
     */
    protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(defaultInteractiveColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Base sizes are for a 300 px screen and scale linearly: hour text 28 becomes 37.3 px at 400
     * px.
     */
    public void setPaintTextSizes() {
        // Only the last argument of each call sets the size, because resetTextPaint does not read
        // the middle one.
        isRound = true;

        resetTextPaint(datePaint, 70, 16);
        resetTextPaint(digitalHourPaint, 110, 28);
        resetTextPaint(digitalMinutePaint, 60, 22);
        resetTextPaint(digitalAmPmPaint, 50, 13);
        resetTextPaint(digitalSecondsPaint, 52, 14);
        resetTextPaint(digitalColonPaint, 74, 27);
        resetTextPaint(watchBatteryTextPaint, 65, 15);
        resetTextPaint(phoneBatteryTextPaint, 65, 15);
        resetTextPaint(weatherTextPaint, 80, 19);
        resetTextPaint(complicationTextPaint, 80, 18);
        resetTextPaint(stepTextPaint, 80, 17);

    }

    /**
     * Gives every text paint one colour and every icon paint a matching SRC_ATOP filter; the
     * outline ambient path uses it.
     */
    public void setColor(int color) {
        digitalHourPaint.setColor(color);
        digitalColonPaint.setColor(color);
        digitalMinutePaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        digitalSecondsPaint.setColor(color);
        datePaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);

        complicationTextPaint.setColor(color);
        complicationLongTextPaint.setColor(color);
        stepTextPaint.setColor(color);

        PorterDuffColorFilter filter = new PorterDuffColorFilter(color,
                PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);
        phoneBitmapPaint.setColorFilter(filter);
        weatherBitmapPaint.setColorFilter(filter);
        stepTextPaint.setColorFilter(filter);

    }

    /**
     * Zero-pads to two digits, so 7 becomes "07", while values of 100 or more keep all their
     * digits.
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    private String getAmPmString(int amPm) {
        // Calendar.AM selects the AM string; any other value selects PM.
        return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
    }

    /**
     * Screen size and centre are set first because setImageScale and every later scale use
     * screenWidth. drawClock stays false while the bitmaps are swapped, so a concurrent onDraw
     * paints the placeholder disc.
     */
    public void scaleAllImages() {
        drawClock = false;
        screenWidth = screenSize;
        screenHeight = screenSize;
        mCenterX = screenSize / 2f;
        mCenterY = screenSize / 2f;

        // Derives scale from the mask width, and every decode below is multiplied by it, so
        // artwork drawn at 0,0 lines up. A 640 px mask on a 400 px screen gives 0.625, and a 640
        // px background then becomes 400 px.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);

        // Colours go to the paints here, after setupEverything has created them; the ambient pass
        // that follows overrides them when the prefs ask for it.
        setThemeOptions();
        setAmbientScreenColors();
        setNumbers();

        // Passing false makes scaleImage rescale every image by scale, whatever its size.
        maskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);
        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background), screenWidth, false);
        backgroundStringsBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_strings), screenWidth, false);
        numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers), screenWidth, false);
        digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital), screenWidth, false);
        digitalStringsPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital_strings), screenWidth, false);
        watchPhoneWeatherPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_watch_phone_weather), screenWidth, false);
        watchPhoneWeatherStringsPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_watch_phone_weather_strings), screenWidth, false);
        datePlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date), screenWidth, false);
        dateStringsPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date_strings), screenWidth, false);
        stepPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_steps), screenWidth, false);
        stepStringsPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_steps_strings), screenWidth, false);
        stepPlateAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_steps_ambient), screenWidth, false);

        // Hands are scaled like the dial, so their pivot, at 80% of their height, stays in
        // proportion.
        hourHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour), screenWidth, false);
        hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);
        hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);

        minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute), screenWidth, false);
        minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);
        minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);

        secondHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second), screenWidth, false);
        secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);
        centerBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_center), screenWidth, false);

        if (isWidget()) {
            // Only widgets need the frame image at this point; onDraw reloads it on each widget
            // frame.
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }

        watchIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch), screenWidth, false);
        phoneIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone), screenWidth, false);
        stepCounterBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), screenWidth, false);

        // Loads the weather icon and temperature text; it relies on scale set above.
        setWeather();

        // Decoded again instead of sharing maskBitmap, so the two mask passes use separate
        // bitmaps.
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        // Shadow offsets are art-space pixels times scale. With scale 0.625, the hour shadow sits
        // 3.75 px right and 5.625 px down.
        hourShadowX = 6 * scale;
        hourShadowY = 9 * scale;

        minuteShadowX = 6 * scale;
        minuteShadowY = 9 * scale;

        secondShadowX = 8 * scale;
        secondShadowY = 12 * scale;

        drawClock = true;
    }

    /**
     * Decodes the given drawable only to read its width, then recycles it. scale is screenWidth
     * divided by that width, so screenWidth must be set first.
     */
    private void setImageScale(Resources resources, int imageResource) {
        Log.d(TAG, "setImageScale()");

        backgroundBitmap = BitmapFactory.decodeResource(resources, imageResource);
        scale = (float) screenWidth / backgroundBitmap.getWidth();
        Log.d(TAG, "screenWidth:" + screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + scale);
        recycleBitmap(backgroundBitmap);
    }

    /**
     * With isWidget true, images no wider than destinationSize + 1 are returned unchanged.
     * Otherwise both sides are multiplied by scale and truncated, so 101 px at 0.625 becomes 63
     * px. The source bitmap is not recycled here.
     */
    private Bitmap scaleImage(Bitmap imageToScale, int destinationSize, boolean isWidget) {
        Bitmap scaledImage;

        if (isWidget) {
            if (imageToScale.getWidth() > (destinationSize + 1)) {
                scaledImage = Bitmap.createScaledBitmap(imageToScale, (int) (imageToScale.getWidth() * scale), (int) (imageToScale.getHeight() * scale), true);
            } else {
                scaledImage = imageToScale;
            }
        } else {
            scaledImage = Bitmap.createScaledBitmap(imageToScale, (int) (imageToScale.getWidth() * scale), (int) (imageToScale.getHeight() * scale), true);
        }

        return scaledImage;
    }

    /**
     * Rebuilds everything synchronously in widget mode, so the frame image is loaded and the
     * paints keep widget stroke widths. It then switches back and marks live wallpaper so onDraw
     * stops updating the ImageView. Clearing tempSteps forces the step text to be refitted.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        tempSteps = "";
    }

    /**
     * Copies the face and then the frame onto a wallpaper canvas, both centred on one point.
     * Placement 2 (the default) puts the frame's top 2.5% below the canvas top, 3 puts its bottom
     * at 66% of the height, and anything else at 86%. For a 2000 px canvas and a 600 px frame, the
     * centres are 350, 1020 and 1420. It needs emptyWatch, which resetEverything loads.
     */
    public void setLiveWallpaper(Canvas canvas, float centerX) {
        if (canvas != null) {
            try {

                float placeWatchXCenter = 0;
                float placeWatchYCenter = 0;

                // With wallpaperSize 0, the caller's centreX is used; otherwise the middle of the
                // canvas.
                if (sharedPrefs.getInt("wallpaperSize", 1) == 0) {
                    placeWatchXCenter = centerX;
                } else {
                    placeWatchXCenter = (canvas.getWidth() / 2);
                }

                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    placeWatchYCenter = (0 + ((canvas.getHeight()) * 0.025f));
                    placeWatchYCenter = placeWatchYCenter + (emptyWatch.getHeight() / 2);
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    placeWatchYCenter = (((canvas.getHeight()) * 0.66f)) - (emptyWatch.getHeight() / 2);
                } else {
                    placeWatchYCenter = (((canvas.getHeight()) - (canvas.getHeight() * 0.14f)));
                    placeWatchYCenter = placeWatchYCenter - (emptyWatch.getHeight() / 2);
                }

                canvas.drawBitmap(palletBitmap, (placeWatchXCenter - (palletBitmap.getWidth() / 2)), (placeWatchYCenter - (palletBitmap.getHeight() / 2)), backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, (placeWatchXCenter - (emptyWatch.getWidth() / 2)), (placeWatchYCenter - (emptyWatch.getHeight() / 2)), backgroundBitmapPaint);

            } catch (OutOfMemoryError error) {
                // On running out of memory, every bitmap is recycled and rebuilt the same way
                // resetEverything does it; nothing is drawn on this call.
                error.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the widget image sized to the display's smaller side. onDraw must already have run
     * in widget mode so that widgetBitmap exists.
     */
    public Bitmap getWidgetBitmap() {
        Bitmap bitmap = null;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // If the smaller display side exceeds the widget bitmap width, the bitmap is returned as
        // is; otherwise a square copy at that side is made. The result is null when scaling fails.
        if (smaller(width, height) > widgetBitmap.getWidth()) {
            bitmap = widgetBitmap;
        } else {
            try {
                // A square copy at the display's smaller side; if creating it fails, null is
                // returned.
                bitmap = Bitmap.createScaledBitmap(widgetBitmap, smaller(width, height), smaller(width, height), true);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Ids 0 to 7 each choose a frame drawable, loaded by Utils.getBitmapFromResource with a target
     * of 1.48 times screenSize. Any other id leaves emptyWatch unchanged. onDraw calls this on
     * every widget frame, so the frame is reloaded each time.
     */
    public void setupWidgetImage(int imageId) {

        switch (imageId) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null rather than the original bitmap when scaling fails.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        Bitmap bitmap2 = null;

        try {
            bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap2;
    }

    /**
     * Draws twelve radial ticks from the dial edge inward: 10 px long, or 40 px for widgets.
     */
    private void drawTicks(Canvas canvas) {

        float innerTickRadius;

        if (isWidget()) {
            innerTickRadius = mCenterX - 40;
        } else {
            innerTickRadius = mCenterX - 10;
        }

        float outerTickRadius = mCenterX;
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            // Index times 30°, in radians. Using x = sin and y = -cos puts index 0 at 12 o'clock
            // and runs clockwise, because canvas y grows downward. On a 400 px face, index 3 gives
            // a line from (390, 200) to (400, 200).
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame into palletBitmap and publishes it. Widgets first refresh weather, frame,
     * colours and time zones, because they have no receiver or redraw handler to do so. Then come
     * background, slots and hands once setup has finished, both mask passes, and finally output to
     * the widget bitmap or the ImageView.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }

        final long now = System.currentTimeMillis();

        // time is refreshed each frame and passed to drawAnalog, although the hand angles come
        // from analogCalendar.
        time.setToNow();

        if (isWidget()) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }

        if (drawClock) {

            if (isWatchfaceReady) {
                drawBackground(canvas);

                // Slots are skipped only in ambient when the isDrawCompsSwitch pref is off. They
                // are drawn before the hands so the hands lie on top.
                if (drawComps()) {
                    drawDigital(canvas, now);
                }

                drawAnalog(canvas, time);

            }
        } else {
            // Placeholder while bitmaps are rebuilt: a black disc whose radius is half the canvas
            // width.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
        }

        // Both masks use DST_IN, so whatever lies outside the mask shape ends up transparent. A
        // failure is printed, and the frame carries on without that mask pass.
        try {
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The xfermode is set on each frame before the mask is drawn.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isWidget()) {
            // Int cast of 1.40 times screenSize, so 401 gives 561. The face is centred first, then
            // the frame over it, both with integer-halved offsets.
            widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.40), (int) (screenSize * 1.40), Bitmap.Config.ARGB_8888);
            Canvas widgetCanvas = new Canvas(widgetBitmap);
            widgetCanvas.drawBitmap(palletBitmap, (widgetCanvas.getWidth() / 2) - (palletBitmap.getWidth() / 2),
                    (widgetCanvas.getHeight() / 2) - (palletBitmap.getHeight() / 2), backgroundBitmapPaint);
            widgetCanvas.drawBitmap(emptyWatch, (widgetCanvas.getWidth() / 2) - (emptyWatch.getWidth() / 2),
                    (widgetCanvas.getHeight() / 2) - (emptyWatch.getHeight() / 2), backgroundBitmapPaint);
        } else if (!isLiveWallpaper) {
            // Only the plain watch path updates the view; live wallpaper is drawn by
            // setLiveWallpaper(Canvas, float) instead.
            if (imageView != null) {
                imageView.setImageBitmap(palletBitmap);
            }
        }
    }

    /**
     * Sets drawAmbient to true only in outline mode while the inAmbientMode or isAlwaysAmbient
     * pref is set; every other case draws the full artwork.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else {
            if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    drawAmbient = true;
                    backgroundAmbient(canvas);
                } else {
                    drawAmbient = false;
                    backgroundNonAmbient(canvas);
                }
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        }
    }

    private void backgroundAmbient(Canvas canvas) {
        // Ambient dial: a black disc across the full canvas width, then the ticks.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                canvas.getWidth() / 2, backgroundPaint);
        // Stroke style and white colour prepare the paint for the slot outlines. The ambient
        // multiply filter turns this white into the ambient colour.
        ambientCirclePaint.setStyle(Paint.Style.STROKE);
        ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
        drawTicks(canvas);
    }

    /**
     * Counts down in setBackgroundRotateDegree and returns to 0 after a full turn.
     */
    private int backgroundRotateDegree = 0;
    /**
     * Maps the animationSpeed pref to a step: 1 gives 1, 5 gives 3, 10 gives 6 and 15 gives 9.
     * Anything else, the default 4 included, gives 2.
     */
    private int setAnimationSpeed() {
        int speedChoice = sharedPrefs.getInt("animationSpeed", 4);
        if (speedChoice == 1) {
            return 1;
        } else if (speedChoice == 5) {
            return 3;
        } else if (speedChoice == 10) {
            return 6;
        } else if (speedChoice == 15) {
            return 9;
        } else {
            return 2;
        }
    }

    /**
     * Draws the layers in order: background artwork, optional background-colour circle,
     * highlight-tinted strings overlay, then the numbers ring.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);

        if (sharedPrefs.getBoolean("isBackgroundSwitch", false)) {
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundColorTintPaint);
        }

        canvas.drawBitmap(backgroundStringsBitmap, 0, 0, highlightColorTintPaint);
        drawNumbers(canvas);
    }

    /**
     * Fits the bitmap inside a destinationSize square while keeping its aspect, so 200 × 100 into
     * 50 gives scale 0.25 and 50 × 25. The local scale hides the field of the same name. On an
     * exception the input is returned unscaled; isScaled is the filtering flag.
     */
    public Bitmap scaleBitmap(Bitmap bitmapObject, float destinationSize, boolean isScaled) {

        float scale = 1.0f;

        try {
            scale = Math.min(destinationSize / bitmapObject.getWidth(),
                    destinationSize / bitmapObject.getHeight());

            int newWidth = Math.round(bitmapObject.getWidth() * scale);
            int newHeight = Math.round(bitmapObject.getHeight() * scale);

            return Bitmap.createScaledBitmap(bitmapObject, newWidth, newHeight, isScaled);

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmapObject;

    }

    /**
     * Draws one slot. icon is normally null, and the two strings become the default text pair. In
     * third-party mode, the slot's pref "COMPLICATION_<slot>_DATA" is split on underscores and
     * needs at least seven fields: icon flag, main text or type marker, second text or size,
     * value, minimum, maximum and long-text flag. With fewer fields there is no icon, the text is
     * empty and the values stay -1. An underscore inside the text shifts the later fields, and a
     * non-numeric value makes Float.parseFloat throw NumberFormatException out of this method.
     */
    private void drawComplications(int complicationId, Bitmap icon, String complicationBatteryText, String phoneBatteryText, Canvas canvas) {

        boolean drawIcon = false;
        boolean isLongText = false;
        // -1 means no ranged value; the ranged layout is chosen only when the value differs from
        // it.
        float rangedValue = -1.0f;
        float minimumValue = -1.0f;
        float maximumValue = -1.0f;

        // Null text becomes empty, so the length checks below never see null.
        if (complicationBatteryText == null) {
            complicationBatteryText = "";
        }
        if (phoneBatteryText == null) {
            phoneBatteryText = "";
        }

        String shortcutType = complicationBatteryText;
        String shortcutSize = phoneBatteryText;

        // Every slot's layout is a fraction of canvas size, so it scales with screenSize.
        switch (complicationId) {
            case COMPLICATION_DIGITAL:
                // Digital slot: centre at half width and 73.7% of height, text width 31% and icon
                // 8.4375% of height. On a 400 px face that is centre (200, 294.8), width 124 and
                // icon 33.75.
                digitalCenterX = canvas.getWidth() / 2;
                digitalCenterY = canvas.getHeight() * 0.737f;
                float destinationCompSize = canvas.getHeight() * 0.310f;
                float destinationIconSize = canvas.getHeight() * 0.084375f;

                // The built-in clock is drawn when no third-party data is selected and
                // isDigitalSwitch is on, which is the default.
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            // Ambient outline of the plate, spanning 32.66% to 68.13% of the width
                            // and 65.53% to 81% of the height.
                            canvas.drawRect(canvas.getWidth() * 0.3265625f,
                                    canvas.getHeight() * 0.81f,
                                    canvas.getWidth() * 0.68125f,
                                    canvas.getHeight() * 0.6553125f, ambientCirclePaint);
                        } else {
                            // The plate is centred horizontally at 73.7% of height; the strings
                            // overlay uses the plate's size so it lands on the same spot.
                            canvas.drawBitmap(digitalPlateBitmap, ((canvas.getWidth() / 2) - (digitalPlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.737f) - (digitalPlateBitmap.getHeight() / 2)), backgroundBitmapPaint);
                            canvas.drawBitmap(digitalStringsPlateBitmap, ((canvas.getWidth() / 2) - (digitalPlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.737f) - (digitalPlateBitmap.getHeight() / 2)), highlightColorTintPaint);
                        }

                        // Reads the clock once into digitalCalendar, so the whole text comes from
                        // one instant in the digital time zone.
                        long now = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(now);
                        date.setTime(now);
                        String second = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                        // Baseline at 77% of the height, a little below the plate centre at 73.7%.
                        digital_time_yOffset = (float) (canvas.getHeight() * 0.77);

                        // Moves the centred time left by half the AM/PM width to leave room for
                        // the marker on its right.
                        digital_time_xOffset = (canvas.getWidth() / 2) - (digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM))) / 2f);

                        String timeText = "";
                        String hour = "";
                        // 24-hour mode zero-pads HOUR_OF_DAY ("09:05"). 12-hour mode maps HOUR 0
                        // to 12 without padding ("12:05", "9:05").
                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            hour = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            hour = String.valueOf(digitalCalendar.get(Calendar.HOUR) == 0 ? 12 : digitalCalendar.get(Calendar.HOUR));
                        }
                        String minute = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
                        timeText = hour + DIGITAL_COLON_STRING + minute;

                        canvas.drawText(timeText, digital_time_xOffset, digital_time_yOffset, digitalHourPaint);

                        // Seconds appear only when the inAmbientMode pref is stored as false,
                        // since its default here is true, and never on widgets.
                        if (!sharedPrefs.getBoolean("inAmbientMode", true) && !isWidget()) {
                            // Seconds and AM/PM share an x of (time x + minute width) × 1.09, so
                            // 190 and 30 give 239.8. Seconds sit 4% of the height above the
                            // baseline, and AM/PM sits on it.
                            canvas.drawText(second,
                                    (digital_time_xOffset + digitalHourPaint.measureText(minute)) * 1.09f,
                                    digital_time_yOffset - (canvas.getHeight() * 0.04f), digitalSecondsPaint);
                        }
                        // Draw AM/PM
                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)),
                                    (digital_time_xOffset + digitalHourPaint.measureText(minute)) * 1.09f,
                                    digital_time_yOffset, digitalAmPmPaint);
                        }
                    }
                } else {
                    // Third-party data for the digital slot. Value, minimum and maximum are kept
                    // raw here, and the bar code works out the span itself.
                    String[] parsedData = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "").split("_");

                    if (parsedData.length >= 7) {
                        drawIcon = Boolean.parseBoolean(parsedData[0]);
                        isLongText = Boolean.parseBoolean(parsedData[6]);

                        shortcutType = parsedData[1];
                        shortcutSize = parsedData[2];

                        rangedValue = Float.parseFloat(parsedData[3]);
                        minimumValue = Float.parseFloat(parsedData[4]);
                        maximumValue = Float.parseFloat(parsedData[5]);
                    }

                    // The icon is loaded from its file only when the first field asks for it.
                    if (drawIcon) {
                        icon = getIcon(complicationId);
                    }

                    if (isLongText) {
                        // Long text draws nothing, plate included, when the text is empty.
                        if (shortcutType.length() >= 1) {
                            if (drawAmbient) {
                                ambientCirclePaint.setStyle(Paint.Style.STROKE);
                                ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                                canvas.drawRect(canvas.getWidth() * 0.3265625f,
                                        canvas.getHeight() * 0.81f,
                                        canvas.getWidth() * 0.68125f,
                                        canvas.getHeight() * 0.6553125f, ambientCirclePaint);
                            } else {
                                canvas.drawBitmap(digitalPlateBitmap, ((canvas.getWidth() / 2) - (digitalPlateBitmap.getWidth() / 2)),
                                        ((canvas.getHeight() * 0.737f) - (digitalPlateBitmap.getHeight() / 2)), backgroundBitmapPaint);
                                canvas.drawBitmap(digitalStringsPlateBitmap, ((canvas.getWidth() / 2) - (digitalPlateBitmap.getWidth() / 2)),
                                        ((canvas.getHeight() * 0.737f) - (digitalPlateBitmap.getHeight() / 2)), highlightColorTintPaint);
                            }

                            // Wraps the text into three lines of about 15 characters at most.
                            ArrayList<String> complicationText = setLongText(shortcutType, 15);

                            complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                            if (icon != null) {
                                // With an icon, only the first line is shown, under the icon,
                                // which is scaled to 80% of the icon size.
                                icon = scaleBitmap(icon, destinationIconSize * 0.8f, true);

                                // Each layout starts from the 16 px base and shrinks the paint for
                                // each line in turn, so all lines end up at the size that fits the
                                // widest one.
                                resetTextPaint(complicationLongTextPaint, 80, 16);

                                resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                        complicationLongTextPaint);

                                canvas.drawText(complicationText.get(0), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 0.7f),
                                        complicationLongTextPaint);

                                canvas.drawBitmap(icon, digitalCenterX - (icon.getWidth() / 2), digitalCenterY - (icon.getHeight() * 1.0f), weatherBitmapPaint);

                            } else {
                                // Picks a three-, two- or one-line layout depending on which later
                                // lines hold text. Baselines are set in multiples of the final
                                // text size around the slot centre, which keeps the block centred
                                // whatever size the fitting reached.
                                if (complicationText.get(2) != "") {
                                    resetTextPaint(complicationLongTextPaint, 80, 16);

                                    resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                            complicationLongTextPaint);

                                    resizePaintTextSize(complicationText.get(1), destinationCompSize,
                                            complicationLongTextPaint);

                                    resizePaintTextSize(complicationText.get(2), destinationCompSize,
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(0), digitalCenterX, digitalCenterY - (complicationLongTextPaint.getTextSize() * 0.8f),
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(1), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 0.35f),
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(2), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 1.6f),
                                            complicationLongTextPaint);
                                } else if (complicationText.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 80, 16);

                                    resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                            complicationLongTextPaint);

                                    resizePaintTextSize(complicationText.get(1), destinationCompSize,
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(0), digitalCenterX, digitalCenterY - (complicationLongTextPaint.getTextSize() * 0.3f),
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(1), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 0.9f),
                                            complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 80, 16);

                                    resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(0), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 0.35f),
                                            complicationLongTextPaint);
                                }
                            }
                        }

                    } else if (rangedValue != -1.0f) {
                        // Ranged layout: the plate first, then the bar, then the icon and text.
                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            canvas.drawRect(canvas.getWidth() * 0.3265625f,
                                    canvas.getHeight() * 0.81f,
                                    canvas.getWidth() * 0.68125f,
                                    canvas.getHeight() * 0.6553125f, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, ((canvas.getWidth() / 2) - (digitalPlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.737f) - (digitalPlateBitmap.getHeight() / 2)), backgroundBitmapPaint);
                            canvas.drawBitmap(digitalStringsPlateBitmap, ((canvas.getWidth() / 2) - (digitalPlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.737f) - (digitalPlateBitmap.getHeight() / 2)), highlightColorTintPaint);
                        }

                        // The bar is drawn only on API 21 and above. The track is left out in
                        // ambient, so only the progress shows.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (!drawAmbient) {
                                canvas.drawLine(digitalCenterX - (destinationCompSize / 2), digitalCenterY + (destinationIconSize * 0.3f),
                                        digitalCenterX + (destinationCompSize / 2), digitalCenterY + (destinationIconSize * 0.3f), compRangedValue1Paint);
                            }
                            // Both branches compute the span as max − min. Bar length = slot width
                            // / span × (value − min), measured from the left end: a 124 px slot,
                            // span 100 and value − min 40 give 49.6 px.
                            float barLength = 0;
                            if (minimumValue < 0) {
                                barLength = (maximumValue + (minimumValue * -1));
                            } else {
                                barLength = (maximumValue - minimumValue);
                            }
                            rangedValue = rangedValue - minimumValue;
                            barLength = (destinationCompSize / barLength) * rangedValue;
                            canvas.drawLine(digitalCenterX - (destinationCompSize / 2), digitalCenterY + (destinationIconSize * 0.3f),
                                    (digitalCenterX - (destinationCompSize / 2)) + barLength, digitalCenterY + (destinationIconSize * 0.3f), compRangedValue2Paint);
                        }

                        if (drawIcon) {
                            icon = getIcon(complicationId);
                        }

                        // With an icon, the text is drawn 55% of the icon width right of centre
                        // and the icon 55% of the text width left of it, so the pair straddles the
                        // centre. Only the main text is shown.
                        if (icon != null) {
                            icon = scaleBitmap(icon, destinationIconSize * 0.7f, true);

                            resetTextPaint(complicationTextPaint, 70, 16);

                            resizePaintTextSize(shortcutType, destinationCompSize - icon.getWidth(),
                                    complicationTextPaint);
                            canvas.drawText(shortcutType, digitalCenterX + (icon.getWidth() * 0.55f),
                                    digitalCenterY + (complicationTextPaint.getTextSize() * 0.07f), complicationTextPaint);

                            canvas.drawBitmap(icon, digitalCenterX - (complicationTextPaint.measureText(shortcutType) * 0.55f) - (icon.getWidth() / 2),
                                    digitalCenterY - (icon.getHeight() * 0.8f), watchBitmapPaint);

                        } else {
                            resetTextPaint(complicationTextPaint, 70, 16);

                            // Without an icon, the main and second texts are joined by a space and
                            // fitted together.
                            resizePaintTextSize(shortcutType + " " + shortcutSize, destinationCompSize,
                                    complicationTextPaint);
                            canvas.drawText(shortcutType + " " + shortcutSize, digitalCenterX,
                                    digitalCenterY + (complicationTextPaint.getTextSize() * 0.07f), complicationTextPaint);
                        }
                    } else {
                        // Short text draws nothing, plate included, when the main text is empty.
                        // The base size here is 20, and the text is fitted against the slot width
                        // minus the icon width.
                        if (shortcutType.length() >= 1) {
                            if (drawAmbient) {
                                ambientCirclePaint.setStyle(Paint.Style.STROKE);
                                ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                                canvas.drawRect(canvas.getWidth() * 0.3265625f,
                                        canvas.getHeight() * 0.81f,
                                        canvas.getWidth() * 0.68125f,
                                        canvas.getHeight() * 0.6553125f, ambientCirclePaint);
                            } else {
                                canvas.drawBitmap(digitalPlateBitmap, ((canvas.getWidth() / 2) - (digitalPlateBitmap.getWidth() / 2)),
                                        ((canvas.getHeight() * 0.737f) - (digitalPlateBitmap.getHeight() / 2)), backgroundBitmapPaint);
                                canvas.drawBitmap(digitalStringsPlateBitmap, ((canvas.getWidth() / 2) - (digitalPlateBitmap.getWidth() / 2)),
                                        ((canvas.getHeight() * 0.737f) - (digitalPlateBitmap.getHeight() / 2)), highlightColorTintPaint);
                            }

                            if (icon != null) {
                                icon = scaleBitmap(icon, destinationIconSize, true);

                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(shortcutType, destinationCompSize - icon.getWidth(),
                                        complicationTextPaint);
                                canvas.drawText(shortcutType, digitalCenterX + (icon.getWidth() * 0.6f),
                                        digitalCenterY + (complicationTextPaint.getTextSize() * 0.36f), complicationTextPaint);

                                // The icon's x depends on the fitted text width, so the text has
                                // to be sized before the icon is placed.
                                canvas.drawBitmap(icon, digitalCenterX - (complicationTextPaint.measureText(shortcutType) / 2) - (icon.getWidth() / 2),
                                        digitalCenterY - (icon.getHeight() / 2), watchBitmapPaint);

                            } else {
                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(shortcutType + " " + shortcutSize, destinationCompSize,
                                        complicationTextPaint);
                                canvas.drawText(shortcutType + " " + shortcutSize, digitalCenterX,
                                        digitalCenterY + (complicationTextPaint.getTextSize() * 0.36f), complicationTextPaint);
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_DATE:
                // Date slot: centre at half width and 24.03% of height, text width 51.56% and icon
                // 6.5% of height.
                dateCenterX = canvas.getWidth() / 2;
                dateCenterY = canvas.getHeight() * 0.2403125f;

                destinationCompSize = canvas.getHeight() * 0.515625f;
                destinationIconSize = canvas.getHeight() * 0.065f;

                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    // Built-in date: the plate and one line of DateFormatter text at 25.75% of
                    // height, rebuilt on every frame.
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {

                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            canvas.drawRect(canvas.getWidth() * 0.225f,
                                    canvas.getHeight() * 0.28875f,
                                    canvas.getWidth() * 0.778125f,
                                    canvas.getHeight() * 0.18f, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(datePlateBitmap, ((canvas.getWidth() / 2) - (datePlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.2403125f) - (datePlateBitmap.getHeight() / 2)), backgroundBitmapPaint);
                            canvas.drawBitmap(dateStringsPlateBitmap, ((canvas.getWidth() / 2) - (datePlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.2403125f) - (datePlateBitmap.getHeight() / 2)), highlightColorTintPaint);
                        }

                        // Runs DateFormatter with the dateFormat pref on every frame; a null first
                        // line keeps the last text.
                        setDateStrings();

                        date_yOffset = (float) (canvas.getHeight() * 0.2575);

                        date_xOffset = canvas.getWidth() / 2;

                        canvas.drawText(dateString1, date_xOffset, date_yOffset, datePaint);
                    }
                } else {
                    // Third-party date data: only the icon flag, the two texts and the long-text
                    // flag are parsed here.
                    String[] parsedData = sharedPrefs.getString("COMPLICATION_DATE_DATA", "").split("_");

                    if (parsedData.length >= 7) {
                        drawIcon = Boolean.parseBoolean(parsedData[0]);
                        isLongText = Boolean.parseBoolean(parsedData[6]);

                        shortcutType = parsedData[1];
                        shortcutSize = parsedData[2];

                    }

                    if (drawIcon) {
                        icon = getIcon(complicationId);
                    }

                    // Long text here is cut rather than wrapped, and the plate is drawn even when
                    // the text is empty.
                    if (isLongText) {
                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            canvas.drawRect(canvas.getWidth() * 0.225f,
                                    canvas.getHeight() * 0.28875f,
                                    canvas.getWidth() * 0.778125f,
                                    canvas.getHeight() * 0.18f, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(datePlateBitmap, ((canvas.getWidth() / 2) - (datePlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.2403125f) - (datePlateBitmap.getHeight() / 2)), backgroundBitmapPaint);
                            canvas.drawBitmap(dateStringsPlateBitmap, ((canvas.getWidth() / 2) - (datePlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.2403125f) - (datePlateBitmap.getHeight() / 2)), highlightColorTintPaint);
                        }

                        if (icon != null) {
                            icon = scaleBitmap(icon, destinationIconSize, true);

                            String shortcutText = "";
                            // With an icon, text over 18 characters keeps 16 plus "...", so
                            // "Meeting with design team" becomes "Meeting with des...". Without an
                            // icon, the limits are 20 and 18.
                            if (shortcutType.length() > 18) {
                                shortcutText = shortcutType.substring(0, 16);
                                shortcutText = shortcutText + "...";
                            } else {
                                shortcutText = shortcutType.substring(0, (shortcutType.length()));
                            }

                            resetTextPaint(complicationTextPaint, 65, 14);
                            resizePaintTextSize(shortcutText, destinationCompSize - icon.getWidth(),
                                    complicationTextPaint);

                            canvas.drawText(shortcutText, dateCenterX + (icon.getWidth() * 0.55f),
                                    dateCenterY + (complicationTextPaint.getTextSize() * 0.36f), complicationTextPaint);

                            canvas.drawBitmap(icon, dateCenterX - (complicationTextPaint.measureText(shortcutText) * 0.55f) - (icon.getWidth() / 2),
                                    dateCenterY - (icon.getHeight() / 2), watchBitmapPaint);

                        } else {
                            String shortcutText = "";
                            if (shortcutType.length() > 20) {
                                shortcutText = shortcutType.substring(0, 18);
                                shortcutText = shortcutText + "...";
                            } else {
                                shortcutText = shortcutType.substring(0, (shortcutType.length()));
                            }
                            resetTextPaint(complicationTextPaint, 65, 14);
                            resizePaintTextSize(shortcutText, destinationCompSize,
                                    complicationTextPaint);
                            canvas.drawText(shortcutText, dateCenterX,
                                    dateCenterY + (complicationTextPaint.getTextSize() * 0.36f), complicationTextPaint);
                        }
                    } else {
                        // Same short-text rule as the digital slot: nothing is drawn for an empty
                        // main text.
                        if (shortcutType.length() >= 1) {
                            if (drawAmbient) {
                                ambientCirclePaint.setStyle(Paint.Style.STROKE);
                                ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                                canvas.drawRect(canvas.getWidth() * 0.225f,
                                        canvas.getHeight() * 0.28875f,
                                        canvas.getWidth() * 0.778125f,
                                        canvas.getHeight() * 0.18f, ambientCirclePaint);
                            } else {
                                canvas.drawBitmap(datePlateBitmap, ((canvas.getWidth() / 2) - (datePlateBitmap.getWidth() / 2)),
                                        ((canvas.getHeight() * 0.2403125f) - (datePlateBitmap.getHeight() / 2)), backgroundBitmapPaint);
                                canvas.drawBitmap(dateStringsPlateBitmap, ((canvas.getWidth() / 2) - (datePlateBitmap.getWidth() / 2)),
                                        ((canvas.getHeight() * 0.2403125f) - (datePlateBitmap.getHeight() / 2)), highlightColorTintPaint);
                            }

                            if (icon != null) {
                                icon = scaleBitmap(icon, destinationIconSize, true);

                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(shortcutType, destinationCompSize - icon.getWidth(),
                                        complicationTextPaint);
                                canvas.drawText(shortcutType, dateCenterX + (icon.getWidth() * 0.6f),
                                        dateCenterY + (complicationTextPaint.getTextSize() * 0.36f), complicationTextPaint);

                                canvas.drawBitmap(icon, dateCenterX - (complicationTextPaint.measureText(shortcutType) * 0.55f) - (icon.getWidth() / 2),
                                        dateCenterY - (icon.getHeight() / 2), watchBitmapPaint);

                            } else {
                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(shortcutType + " " + shortcutSize, destinationCompSize,
                                        complicationTextPaint);
                                canvas.drawText(shortcutType + " " + shortcutSize, dateCenterX,
                                        dateCenterY + (complicationTextPaint.getTextSize() * 0.36f), complicationTextPaint);
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_WATCH:
                // Left slot: centre at 24.22% of width and 53% of height, text width 18.28% and
                // icon 6.875% of height. Its ambient outline circle has a radius of 11.5% of the
                // width.
                watchCenterX = canvas.getWidth() * 0.2421875f;
                watchCenterY = canvas.getHeight() * 0.53f;
                destinationCompSize = canvas.getHeight() * 0.1828125f;
                destinationIconSize = canvas.getHeight() * 0.06875f;

                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    // The built-in battery view needs at least one of the watch and phone
                    // switches.
                    if (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            canvas.drawCircle(canvas.getWidth() * 0.2421875f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                            canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                        }

                        // Both batteries: the watch reading goes above the centre and the phone
                        // reading below, each icon placed left of its text by half the text width.
                        // The percentage strings come from the watchBattery and phoneBattery
                        // prefs, default "100%".
                        if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), watchCenterX + (watchIconBitmap.getWidth() * 0.55f), watchCenterY - (watchBatteryTextPaint.getTextSize() * 0.4f), watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap, watchCenterX - (watchIconBitmap.getWidth() * 0.55f) - (watchBatteryTextPaint.measureText(sharedPrefs.getString("watchBattery", "100%")) / 2f),
                                    watchCenterY - (watchIconBitmap.getHeight() * 1.2f), watchBitmapPaint);

                            canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), watchCenterX + (phoneIconBitmap.getWidth() * 0.55f), watchCenterY + (phoneBatteryTextPaint.getTextSize() * 1.0f), phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap, watchCenterX - (phoneIconBitmap.getWidth() * 0.55f) - (phoneBatteryTextPaint.measureText(sharedPrefs.getString("phoneBattery", "100%")) / 2f),
                                    watchCenterY + (phoneIconBitmap.getHeight() * 0.1f), phoneBitmapPaint);

                        } else if (sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            // One battery only: the icon above the centre and the text centred
                            // below it.
                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), watchCenterX, watchCenterY + (watchBatteryTextPaint.getTextSize() * 1.0f), watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap, watchCenterX - (watchIconBitmap.getWidth() / 2), watchCenterY - (watchIconBitmap.getHeight() * 1.2f), watchBitmapPaint);

                        } else if (!sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), watchCenterX, watchCenterY + (phoneBatteryTextPaint.getTextSize() * 1.0f), phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap, watchCenterX - (phoneIconBitmap.getWidth() / 2), watchCenterY - (phoneIconBitmap.getHeight() * 1.2f), phoneBitmapPaint);

                        }
                    }
                } else {
                    // Third-party data for the left slot.
                    String[] parsedData = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "").split("_");

                    if (parsedData.length >= 7) {
                        drawIcon = Boolean.parseBoolean(parsedData[0]);
                        isLongText = Boolean.parseBoolean(parsedData[6]);

                        shortcutType = parsedData[1];
                        shortcutSize = parsedData[2];

                        rangedValue = Float.parseFloat(parsedData[3]);
                        minimumValue = Float.parseFloat(parsedData[4]);
                        maximumValue = Float.parseFloat(parsedData[5]);

                        // Turns maximumValue into the span and rangedValue into value − min: min
                        // -20, max 80 gives 100; min 20, max 80 gives 60. When min is exactly -1
                        // neither is computed and both stay raw.
                        if (minimumValue != -1.0f) {
                            if (minimumValue < 0) {
                                maximumValue = maximumValue + (minimumValue * -1);
                            } else {
                                maximumValue = maximumValue - minimumValue;
                            }
                            rangedValue = rangedValue - minimumValue;
                        }
                    }

                    if (drawIcon) {
                        icon = getIcon(complicationId);
                    }

                    // TYPE-ICON draws the icon alone at 1.75 times the icon size, 12% of the
                    // height. Without an icon file, it falls through to the later layouts.
                    if (shortcutType.equals("TYPE-ICON") && icon != null) {
                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            canvas.drawCircle(canvas.getWidth() * 0.2421875f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                            canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                        }

                        if (icon != null) {
                            icon = scaleBitmap(icon, destinationIconSize * 1.75f, true);

                            canvas.drawBitmap(icon, watchCenterX - (icon.getWidth() / 2), watchCenterY - (icon.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else if (shortcutType.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        // TYPE-SMALL-IMAGE scales to 21.83% of screen width when the size field is
                        // "1", and to 75% of that otherwise. In ambient it is drawn through the
                        // greyscale paint.
                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            canvas.drawCircle(canvas.getWidth() * 0.2421875f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                            canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                        }

                        if (icon != null) {
                            float iconSize = screenWidth * 0.21830457f;

                            if (shortcutSize.equals("1")) {
                                icon = scaleBitmap(icon, iconSize, true);
                            } else {
                                icon = scaleBitmap(icon, iconSize * 0.75f, true);
                            }

                            if (drawAmbient) {
                                canvas.drawBitmap(icon, watchCenterX - (icon.getWidth() / 2), watchCenterY - (icon.getHeight() / 2), shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(icon, watchCenterX - (icon.getWidth() / 2), watchCenterY - (icon.getHeight() / 2), shortcutPaint);
                            }
                        }
                    } else if (isLongText) {
                        // Long text wraps at about 9 characters. With an icon, the icon sits above
                        // the centre and at most two lines go below it.
                        if (shortcutType.length() >= 1) {
                            if (drawAmbient) {
                                ambientCirclePaint.setStyle(Paint.Style.STROKE);
                                ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                                canvas.drawCircle(canvas.getWidth() * 0.2421875f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                            } else {
                                canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                        (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                                canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                        (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                            }

                            ArrayList<String> complicationText = setLongText(shortcutType, 9);

                            complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                            if (icon != null) {
                                icon = scaleBitmap(icon, destinationIconSize, true);

                                canvas.drawBitmap(icon, watchCenterX - (icon.getWidth() / 2), watchCenterY - (icon.getHeight() * 1.2f), watchBitmapPaint);

                                // Chooses two lines when the second holds text, otherwise one
                                // lower line under the icon.
                                if (complicationText.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 65, 14);

                                    resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                            complicationLongTextPaint);

                                    resizePaintTextSize(complicationText.get(1), destinationCompSize,
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(0), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 0.5f),
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(1), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 1.5f),
                                            complicationLongTextPaint);
                                } else {

                                    resetTextPaint(complicationLongTextPaint, 65, 14);

                                    resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(0), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 0.9f),
                                            complicationLongTextPaint);
                                }

                            } else {
                                if (complicationText.get(2) != "") {
                                    resetTextPaint(complicationLongTextPaint, 65, 14);

                                    resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                            complicationLongTextPaint);

                                    resizePaintTextSize(complicationText.get(1), destinationCompSize,
                                            complicationLongTextPaint);

                                    resizePaintTextSize(complicationText.get(2), destinationCompSize,
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(0), watchCenterX, watchCenterY - (complicationLongTextPaint.getTextSize() * 0.8f),
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(1), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 0.35f),
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(2), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 1.6f),
                                            complicationLongTextPaint);
                                } else if (complicationText.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 65, 14);

                                    resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                            complicationLongTextPaint);

                                    resizePaintTextSize(complicationText.get(1), destinationCompSize,
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(0), watchCenterX, watchCenterY - (complicationLongTextPaint.getTextSize() * 0.3f),
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(1), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 0.9f),
                                            complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 65, 14);

                                    resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                            complicationLongTextPaint);

                                    canvas.drawText(complicationText.get(0), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 0.35f),
                                            complicationLongTextPaint);
                                }
                            }
                        }

                    } else if (rangedValue != -1.0f) {
                        // Ranged layout as an arc; the normalization above has already turned
                        // maximumValue into the span.
                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            canvas.drawCircle(canvas.getWidth() * 0.2421875f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                            canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The track is a 340° arc starting at -80° (0° is 3 o'clock and angles
                            // run clockwise), which leaves a 20° gap centred on 12 o'clock. Here
                            // maximumValue already holds max − min and rangedValue value − min.
                            // Progress = 340 / span × (value − min); for example, span 60 and
                            // value − min 30 give 170°.
                            float sweepAngle = (360 - 20) / maximumValue * rangedValue;
                            if (!drawAmbient) {
                                canvas.drawArc(watchCenterX - (destinationCompSize * 0.45f), watchCenterY - (destinationCompSize * 0.45f),
                                        watchCenterX + (destinationCompSize * 0.45f), watchCenterY + (destinationCompSize * 0.45f),
                                        -80, (360 - 20), false, compRangedValue1Paint);
                            }
                            canvas.drawArc(watchCenterX - (destinationCompSize * 0.45f), watchCenterY - (destinationCompSize * 0.45f),
                                    watchCenterX + (destinationCompSize * 0.45f), watchCenterY + (destinationCompSize * 0.45f),
                                    -80, sweepAngle, false, compRangedValue2Paint);
                        }

                        if (drawIcon) {
                            icon = getIcon(complicationId);
                        }

                        // With an icon, the icon goes above the centre and the main text below it,
                        // at half the slot width. Without one, the main text goes above and the
                        // second text below, each fitted on its own from a fresh base size.
                        if (icon != null) {
                            icon = scaleBitmap(icon, destinationIconSize * 0.8f, true);
                            canvas.drawBitmap(icon, watchCenterX - (icon.getWidth() / 2), watchCenterY - (icon.getHeight() * 1.1f), weatherBitmapPaint);

                            resetTextPaint(complicationTextPaint, 70, 16);
                            resizePaintTextSize(shortcutType, destinationCompSize * 0.5f,
                                    complicationTextPaint);
                            canvas.drawText(shortcutType, watchCenterX,
                                    watchCenterY + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 70, 16);
                            resizePaintTextSize(shortcutType, destinationCompSize * 0.5f,
                                    complicationTextPaint);
                            canvas.drawText(shortcutType, watchCenterX,
                                    watchCenterY - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);

                            resetTextPaint(complicationTextPaint, 70, 16);
                            resizePaintTextSize(shortcutSize, destinationCompSize * 0.5f,
                                    complicationTextPaint);
                            canvas.drawText(shortcutSize, watchCenterX,
                                    watchCenterY + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);
                        }
                    } else {
                        // Short text: the icon is raised by 4.53% of the height, with the text
                        // 5.47% below centre. Without an icon, the main text sits 1.56% above
                        // centre and the second text 6% below.
                        if (shortcutType.length() >= 1) {
                            if (drawAmbient) {
                                ambientCirclePaint.setStyle(Paint.Style.STROKE);
                                ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                                canvas.drawCircle(canvas.getWidth() * 0.2421875f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                            } else {
                                canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                        (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                                canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.2421875f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                        (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                            }

                            if (icon != null) {
                                icon = scaleBitmap(icon, destinationIconSize, true);

                                resetTextPaint(complicationTextPaint, 90, 20);

                                // The icon is drawn with stepTextPaint, whose SRC_ATOP filter
                                // paints it in the text colour.
                                canvas.drawBitmap(icon, watchCenterX - (icon.getWidth() / 2), watchCenterY - (canvas.getHeight() * 0.0453125f) - (icon.getHeight() / 2), stepTextPaint);

                                resizePaintTextSize(shortcutType, destinationCompSize,
                                        complicationTextPaint);
                                canvas.drawText(shortcutType, watchCenterX,
                                        watchCenterY + (canvas.getHeight() * 0.0546875f), complicationTextPaint);

                            } else {
                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(shortcutType, destinationCompSize,
                                        complicationTextPaint);
                                canvas.drawText(shortcutType, watchCenterX,
                                        watchCenterY - (canvas.getHeight() * 0.015625f), complicationTextPaint);

                                // The base size is reset before the second line, so each line is
                                // fitted independently, unlike the long-text layouts.
                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(shortcutSize, destinationCompSize,
                                        complicationTextPaint);
                                canvas.drawText(shortcutSize, watchCenterX,
                                        watchCenterY + (canvas.getHeight() * 0.06f), complicationTextPaint);
                            }
                        }
                    }
                }

                break;
            // No drawing for the phone slot.
            case COMPLICATION_PHONE:
                break;
            case COMPLICATION_WEATHER:
                // Right slot, mirroring the left one at 76.56% of the width.
                weatherCenterX = canvas.getWidth() * 0.765625f;
                weatherCenterY = canvas.getHeight() * 0.53f;
                destinationCompSize = canvas.getHeight() * 0.1828125f;
                destinationIconSize = canvas.getHeight() * 0.06875f;

                if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
                    // Built-in weather: the temperature text at 60.03% of height and the condition
                    // icon centred at 48.47% of height, both centred at 76.56% of the width.
                    if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {

                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            canvas.drawCircle(canvas.getWidth() * 0.765625f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                            canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                        }

                        mYOffset_weatherIcon = ((float) (canvas.getHeight() * 0.4846875) - (weatherIconBitmap.getHeight() / 2));
                        mYOffset_weatherText = (float) (canvas.getHeight() * 0.6003125);

                        mXOffset_weatherIcon = ((float) (canvas.getWidth() * 0.765625) - (weatherIconBitmap.getWidth() / 2));
                        mXOffset_weatherText = (float) (canvas.getWidth() * 0.765625);

                        canvas.drawText(currentTemp, mXOffset_weatherText, mYOffset_weatherText, weatherTextPaint);

                        canvas.drawBitmap(weatherIconBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
                    }
                } else {
                    // Third-party data, normalized as in the left slot, so the arc uses the span
                    // and value − min.
                    String[] parsedData = sharedPrefs.getString("COMPLICATION_WEATHER_DATA", "").split("_");

                    if (parsedData.length >= 7) {
                        drawIcon = Boolean.parseBoolean(parsedData[0]);
                        isLongText = Boolean.parseBoolean(parsedData[6]);

                        shortcutType = parsedData[1];
                        shortcutSize = parsedData[2];

                        rangedValue = Float.parseFloat(parsedData[3]);
                        minimumValue = Float.parseFloat(parsedData[4]);
                        maximumValue = Float.parseFloat(parsedData[5]);

                        if (minimumValue != -1.0f) {
                            if (minimumValue < 0) {
                                maximumValue = maximumValue + (minimumValue * -1);
                            } else {
                                maximumValue = maximumValue - minimumValue;
                            }
                            rangedValue = rangedValue - minimumValue;
                        }
                    }

                    if (drawIcon) {
                        icon = getIcon(complicationId);
                    }

                    // Same layouts as the left slot. Here the long-text case sits inside the final
                    // else, which keeps the same order of checks.
                    if (shortcutType.equals("TYPE-ICON") && icon != null) {
                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            canvas.drawCircle(canvas.getWidth() * 0.765625f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                            canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                        }

                        if (icon != null) {
                            icon = scaleBitmap(icon, destinationIconSize * 1.75f, true);

                            canvas.drawBitmap(icon, weatherCenterX - (icon.getWidth() / 2), weatherCenterY - (icon.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else if (shortcutType.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        if (drawAmbient) {
                            ambientCirclePaint.setStyle(Paint.Style.STROKE);
                            ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                            canvas.drawCircle(canvas.getWidth() * 0.765625f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                            canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                    (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                        }

                        if (icon != null) {
                            float iconSize = screenWidth * 0.21830457f;

                            if (shortcutSize.equals("1")) {
                                icon = scaleBitmap(icon, iconSize, true);
                            } else {
                                icon = scaleBitmap(icon, iconSize * 0.75f, true);
                            }

                            if (drawAmbient) {
                                canvas.drawBitmap(icon, weatherCenterX - (icon.getWidth() / 2), weatherCenterY - (icon.getHeight() / 2), shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(icon, weatherCenterX - (icon.getWidth() / 2), weatherCenterY - (icon.getHeight() / 2), shortcutPaint);
                            }
                        }
                    } else {
                        if (isLongText) {
                            if (shortcutType.length() >= 1) {
                                if (drawAmbient) {
                                    ambientCirclePaint.setStyle(Paint.Style.STROKE);
                                    ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                                    canvas.drawCircle(canvas.getWidth() * 0.765625f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                                } else {
                                    canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                            (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                                    canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                            (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                                }

                                ArrayList<String> complicationText = setLongText(shortcutType, 9);

                                complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                                if (icon != null) {
                                    icon = scaleBitmap(icon, destinationIconSize, true);

                                    canvas.drawBitmap(icon, weatherCenterX - (icon.getWidth() / 2), weatherCenterY - (icon.getHeight() * 1.2f), weatherBitmapPaint);

                                    if (complicationText.get(1) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);

                                        resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                                complicationLongTextPaint);

                                        resizePaintTextSize(complicationText.get(1), destinationCompSize,
                                                complicationLongTextPaint);

                                        canvas.drawText(complicationText.get(0), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 0.5f),
                                                complicationLongTextPaint);

                                        canvas.drawText(complicationText.get(1), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 1.5f),
                                                complicationLongTextPaint);
                                    } else {

                                        resetTextPaint(complicationLongTextPaint, 65, 14);

                                        resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                                complicationLongTextPaint);

                                        canvas.drawText(complicationText.get(0), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 0.9f),
                                                complicationLongTextPaint);
                                    }

                                } else {
                                    if (complicationText.get(2) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);

                                        resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                                complicationLongTextPaint);

                                        resizePaintTextSize(complicationText.get(1), destinationCompSize,
                                                complicationLongTextPaint);

                                        resizePaintTextSize(complicationText.get(2), destinationCompSize,
                                                complicationLongTextPaint);

                                        canvas.drawText(complicationText.get(0), weatherCenterX, weatherCenterY - (complicationLongTextPaint.getTextSize() * 0.8f),
                                                complicationLongTextPaint);

                                        canvas.drawText(complicationText.get(1), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 0.35f),
                                                complicationLongTextPaint);

                                        canvas.drawText(complicationText.get(2), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 1.6f),
                                                complicationLongTextPaint);
                                    } else if (complicationText.get(1) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);

                                        resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                                complicationLongTextPaint);

                                        resizePaintTextSize(complicationText.get(1), destinationCompSize,
                                                complicationLongTextPaint);

                                        canvas.drawText(complicationText.get(0), weatherCenterX, weatherCenterY - (complicationLongTextPaint.getTextSize() * 0.3f),
                                                complicationLongTextPaint);

                                        canvas.drawText(complicationText.get(1), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 0.9f),
                                                complicationLongTextPaint);
                                    } else {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);

                                        resizePaintTextSize(complicationText.get(0), destinationCompSize,
                                                complicationLongTextPaint);

                                        canvas.drawText(complicationText.get(0), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 0.35f),
                                                complicationLongTextPaint);
                                    }
                                }
                            }
                        } else if (rangedValue != -1.0f) {
                            if (drawAmbient) {
                                ambientCirclePaint.setStyle(Paint.Style.STROKE);
                                ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));

                                canvas.drawCircle(canvas.getWidth() * 0.765625f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                            } else {
                                canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                        (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                                canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                        (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // 340° of arc spread over the span; with span 100 and value − min
                                // 25, the progress covers 85°.
                                float sweepAngle = (360 - 20) / maximumValue * rangedValue;
                                if (!drawAmbient) {
                                    canvas.drawArc(weatherCenterX - (destinationCompSize * 0.45f), weatherCenterY - (destinationCompSize * 0.45f),
                                            weatherCenterX + (destinationCompSize * 0.45f), weatherCenterY + (destinationCompSize * 0.45f),
                                            -80, (360 - 20), false, compRangedValue1Paint);
                                }
                                canvas.drawArc(weatherCenterX - (destinationCompSize * 0.45f), weatherCenterY - (destinationCompSize * 0.45f),
                                        weatherCenterX + (destinationCompSize * 0.45f), weatherCenterY + (destinationCompSize * 0.45f),
                                        -80, sweepAngle, false, compRangedValue2Paint);
                            }

                            if (drawIcon) {
                                icon = getIcon(complicationId);
                            }

                            if (icon != null) {
                                icon = scaleBitmap(icon, destinationIconSize * 0.8f, true);
                                canvas.drawBitmap(icon, weatherCenterX - (icon.getWidth() / 2), weatherCenterY - (icon.getHeight() * 1.1f), weatherBitmapPaint);

                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(shortcutType, destinationCompSize * 0.5f,
                                        complicationTextPaint);
                                canvas.drawText(shortcutType, weatherCenterX,
                                        weatherCenterY + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
                            } else {
                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(shortcutType, destinationCompSize * 0.5f,
                                        complicationTextPaint);
                                canvas.drawText(shortcutType, weatherCenterX,
                                        weatherCenterY - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);

                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(shortcutSize, destinationCompSize * 0.5f,
                                        complicationTextPaint);
                                canvas.drawText(shortcutSize, weatherCenterX,
                                        weatherCenterY + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);
                            }
                        } else {
                            if (shortcutType.length() >= 1) {
                                if (drawAmbient) {
                                    ambientCirclePaint.setStyle(Paint.Style.STROKE);
                                    ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
                                    canvas.drawCircle(canvas.getWidth() * 0.765625f, canvas.getHeight() * 0.53f, (canvas.getWidth() / 2) * 0.23f, ambientCirclePaint);
                                } else {
                                    canvas.drawBitmap(watchPhoneWeatherPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                            (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                                    canvas.drawBitmap(watchPhoneWeatherStringsPlateBitmap, (canvas.getWidth() * 0.765625f) - (watchPhoneWeatherPlateBitmap.getWidth() / 2),
                                            (canvas.getHeight() * 0.53f) - (watchPhoneWeatherPlateBitmap.getHeight() / 2), highlightColorTintPaint);
                                }

                                if (icon != null) {
                                    icon = scaleBitmap(icon, destinationIconSize, true);

                                    resetTextPaint(complicationTextPaint, 90, 20);

                                    canvas.drawBitmap(icon, weatherCenterX - (icon.getWidth() / 2), weatherCenterY - (canvas.getHeight() * 0.0453125f) - (icon.getHeight() / 2), stepTextPaint);

                                    resizePaintTextSize(shortcutType, destinationCompSize,
                                            complicationTextPaint);
                                    canvas.drawText(shortcutType, weatherCenterX,
                                            weatherCenterY + (canvas.getHeight() * 0.0546875f), complicationTextPaint);
                                } else {
                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(shortcutType, destinationCompSize,
                                            complicationTextPaint);
                                    canvas.drawText(shortcutType, weatherCenterX,
                                            weatherCenterY - (canvas.getHeight() * 0.015625f), complicationTextPaint);

                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(shortcutSize, destinationCompSize,
                                            complicationTextPaint);
                                    canvas.drawText(shortcutSize, weatherCenterX,
                                            weatherCenterY + (canvas.getHeight() * 0.06f), complicationTextPaint);
                                }
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_STEP:
                // Step slot: centre at half width and 35% of height, text width 39.06% and icon
                // 5.47% of height.
                stepCenterX = canvas.getWidth() / 2;
                stepCenterY = canvas.getHeight() * 0.35f;
                destinationCompSize = canvas.getHeight() * 0.390625f;
                destinationIconSize = canvas.getHeight() * 0.0546875f;

                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    if (sharedPrefs.getBoolean("isStepSwitch", false)) {
                        // Ambient uses a separate plate tinted by the ambient paint instead of an
                        // outline.
                        if (drawAmbient) {
                            canvas.drawBitmap(stepPlateAmbientBitmap, ((canvas.getWidth() / 2) - (stepPlateAmbientBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.35f) - (stepPlateAmbientBitmap.getHeight() / 2)), ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(stepPlateBitmap, ((canvas.getWidth() / 2) - (stepPlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.35f) - (stepPlateBitmap.getHeight() / 2)), backgroundBitmapPaint);
                            canvas.drawBitmap(stepStringsPlateBitmap, ((canvas.getWidth() / 2) - (stepPlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.35f) - (stepPlateBitmap.getHeight() / 2)), highlightColorTintPaint);
                        }

                        // The icon is centred at 36.25% of width and 35.31% of height; the text is
                        // centred at 52.12% of width on a baseline at 36.88% of height.
                        mYOffset_weatherIcon = ((float) (canvas.getHeight() * 0.353125) - (stepCounterBitmap.getHeight() / 2));
                        mYOffset_weatherText = (float) (canvas.getHeight() * 0.36875);

                        mXOffset_weatherIcon = ((float) (canvas.getWidth() * 0.3625) - (stepCounterBitmap.getWidth() / 2));
                        mXOffset_weatherText = (float) (canvas.getWidth() * 0.52115625);

                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);

                        // Formats with the default locale's grouping, so 12345 reads "12,345" in
                        // US English.
                        String stepsTaken = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

                        // The text is refitted only when the formatted count changes. Clearing
                        // tempSteps forces a refit.
                        if (!stepsTaken.equals(tempSteps)) {
                            resetTextPaint(stepTextPaint, 80, 17);
                            resizePaintTextSize(stepsTaken, destinationCompSize - (stepCounterBitmap.getWidth() * 1.05f), stepTextPaint);
                            tempSteps = stepsTaken;
                        }

                        canvas.drawText(stepsTaken, mXOffset_weatherText, mYOffset_weatherText, stepTextPaint);

                        canvas.drawBitmap(stepCounterBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
                    }
                } else {
                    // Third-party step data: only the icon flag, the texts and the long-text flag
                    // are parsed here.
                    String[] parsedData = sharedPrefs.getString("COMPLICATION_STEP_DATA", "").split("_");

                    if (parsedData.length >= 7) {
                        drawIcon = Boolean.parseBoolean(parsedData[0]);
                        isLongText = Boolean.parseBoolean(parsedData[6]);

                        shortcutType = parsedData[1];
                        shortcutSize = parsedData[2];

                    }

                    if (drawIcon) {
                        icon = getIcon(complicationId);
                    }

                    // Long text here scrolls as a ticker instead of wrapping, and the plate is
                    // drawn even when the text is empty.
                    if (isLongText) {
                        if (drawAmbient) {
                            canvas.drawBitmap(stepPlateAmbientBitmap, ((canvas.getWidth() / 2) - (stepPlateAmbientBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.35f) - (stepPlateAmbientBitmap.getHeight() / 2)), ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(stepPlateBitmap, ((canvas.getWidth() / 2) - (stepPlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.35f) - (stepPlateBitmap.getHeight() / 2)), backgroundBitmapPaint);
                            canvas.drawBitmap(stepStringsPlateBitmap, ((canvas.getWidth() / 2) - (stepPlateBitmap.getWidth() / 2)),
                                    ((canvas.getHeight() * 0.35f) - (stepPlateBitmap.getHeight() / 2)), highlightColorTintPaint);
                        }

                        // Left-aligned text for the ticker. The other slots set CENTER before
                        // using this paint, so the change does not leak into them.
                        complicationLongTextPaint.setTextAlign(Paint.Align.LEFT);

                        resetTextPaint(complicationLongTextPaint, 75, 16);

                        if (icon != null) {
                            icon = scaleBitmap(icon, destinationIconSize, true);

                            // Shows an 11-character window with an icon and 14 without. The window
                            // moves one character every fifth frame while the text is longer than
                            // the window, but not on widgets.
                            String stringToShow = getTickerText(shortcutType, stepStartValue, 11);
                            canvas.drawText(stringToShow, stepCenterX - (destinationCompSize / 2) + (icon.getWidth() * 0.95f),
                                    stepCenterY + (complicationLongTextPaint.getTextSize() * 0.36f), complicationLongTextPaint);
                            if ((shortcutType.length() > 11) && (!isWidget())) {
                                stepStartValue = setStartCharacter(shortcutType, stepStartValue, stepLongTextRefresh);

                                stepLongTextRefresh = updateLongTextRefresh(stepLongTextRefresh);
                            }

                            // The icon sits at the left end of the slot, and the ticker starts
                            // just right of it.
                            canvas.drawBitmap(icon, stepCenterX - (destinationCompSize * 0.45f) - (icon.getWidth() / 2), stepCenterY - (icon.getHeight() / 2), stepTextPaint);
                        } else {
                            String stringToShow = getTickerText(shortcutType, stepStartValue, 14);
                            canvas.drawText(stringToShow, stepCenterX - (destinationCompSize / 2),
                                    stepCenterY + (complicationLongTextPaint.getTextSize() * 0.36f), complicationLongTextPaint);
                            if ((shortcutType.length() > 14) && (!isWidget())) {
                                stepStartValue = setStartCharacter(shortcutType, stepStartValue, stepLongTextRefresh);

                                stepLongTextRefresh = updateLongTextRefresh(stepLongTextRefresh);
                            }

                        }

                    } else {
                        // Short step text follows the same layout as the digital short text,
                        // centred on the step slot.
                        if (shortcutType.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(stepPlateAmbientBitmap, ((canvas.getWidth() / 2) - (stepPlateAmbientBitmap.getWidth() / 2)),
                                        ((canvas.getHeight() * 0.35f) - (stepPlateAmbientBitmap.getHeight() / 2)), ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(stepPlateBitmap, ((canvas.getWidth() / 2) - (stepPlateBitmap.getWidth() / 2)),
                                        ((canvas.getHeight() * 0.35f) - (stepPlateBitmap.getHeight() / 2)), backgroundBitmapPaint);
                                canvas.drawBitmap(stepStringsPlateBitmap, ((canvas.getWidth() / 2) - (stepPlateBitmap.getWidth() / 2)),
                                        ((canvas.getHeight() * 0.35f) - (stepPlateBitmap.getHeight() / 2)), highlightColorTintPaint);
                            }

                            if (icon != null) {
                                icon = scaleBitmap(icon, destinationIconSize, true);

                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(shortcutType, destinationCompSize - (icon.getWidth()),
                                        complicationTextPaint);
                                canvas.drawText(shortcutType, stepCenterX + (icon.getWidth() * 0.6f),
                                        stepCenterY + (complicationTextPaint.getTextSize() * 0.36f), complicationTextPaint);

                                canvas.drawBitmap(icon, stepCenterX - (complicationTextPaint.measureText(shortcutType) * 0.55f) - (icon.getWidth() / 2),
                                        stepCenterY - (icon.getHeight() / 2), watchBitmapPaint);

                            } else {
                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(shortcutType + " " + shortcutSize, destinationCompSize,
                                        complicationTextPaint);
                                canvas.drawText(shortcutType + " " + shortcutSize, stepCenterX,
                                        stepCenterY + (complicationTextPaint.getTextSize() * 0.36f), complicationTextPaint);
                            }
                        }
                    }
                }
                break;
        }
    }

    // Sets the text size relative to the screen width
    private synchronized void resetTextPaint(Paint paintObject, int widthValue, int defaultFontSize) {
        // widthValue is not read. With screenWidth 400, a base of 16 gives 21.33 px.
        paintObject.setTextSize(defaultFontSize * (screenWidth / 300f));
    }

    /**
     * Greedy word wrap into three lines. A word is added while the line length plus the word fits
     * lineLength; this ignores the joining space, so a line can reach lineLength + 1. Once one
     * word fails, the rest wait for the next line. A first word longer than lineLength is kept
     * whole, words beyond three lines are dropped, and empty input returns an empty list.
     */
    private ArrayList<String> setLongText(String longText, int lineLength) {

        ArrayList<String> completeLongText = new ArrayList<>(Arrays.asList(longText.split(" ")));

        ArrayList<String> nextLine = new ArrayList<>();

        if (longText.length() >= 1) {
            // "Battery low please charge now" with 15 gives "Battery low" (10 fits, 17 does not),
            // then "please charge", then "now".
            for (int j = 0; j < 3; j++) {
                boolean hasSpace = true;

                StringBuilder lineToAppend = new StringBuilder();
                ArrayList<Integer> indexOnLess = new ArrayList<>();

                if (completeLongText.size() >= 1) {
                    for (int i = 0; i < completeLongText.size(); i++) {
                        if (lineToAppend.length() == 0) {
                            lineToAppend.append(completeLongText.get(i));
                            indexOnLess.add(i);
                        } else {
                            if (((lineToAppend.length() + completeLongText.get(i).length()) <= lineLength) && (hasSpace)) {
                                lineToAppend.append(" ").append(completeLongText.get(i));
                                indexOnLess.add(i);
                            } else {
                                hasSpace = false;
                            }
                        }
                    }

                    if (indexOnLess.size() >= 1) {
                        // Removing from the highest index down keeps the lower indices valid.
                        Collections.reverse(indexOnLess);
                        for (Integer eachIndex : indexOnLess) {
                            completeLongText.remove((int) eachIndex);
                        }
                    }
                }

                if (lineToAppend.length() >= 1) {
                    nextLine.add(lineToAppend.toString());
                } else {
                    // Unused lines are "", so callers can read indices 0 to 2 for any non-empty
                    // text.
                    nextLine.add("");
                }
            }
        }

        return nextLine;
    }

    /**
     * Advances the ticker start by one only when the refresh count is 0, and goes back to 0 once
     * the start reaches the last character. A 20-character text runs 0 to 19, then 0.
     */
    private int setStartCharacter(String textToShow, int currentValue, int currentRefreshCount) {
        if (currentRefreshCount == 0) {
            if (currentValue < (textToShow.length() - 1)) {
                currentValue = currentValue + 1;
            } else {
                currentValue = 0;
            }
        }

        return currentValue;
    }

    /**
     * Returns the whole text when it fits. Otherwise it returns up to lineLength characters from
     * startCharacter, fewer near the end: 20 characters with a window of 11 and start 12 give
     * characters 12 to 19. An out-of-range start is caught, and the whole text is returned.
     */
    private String getTickerText(String textToShow, int startCharacter, int lineLength) {
        String textToReturn = textToShow;
        if (textToShow.length() > lineLength) {
            try {
                int maxText = textToShow.length();
                if ((startCharacter + lineLength) < maxText) {
                    textToReturn = textToShow.substring(startCharacter, (startCharacter + lineLength));
                } else {
                    textToReturn = textToShow.substring(startCharacter, maxText);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return textToReturn;
    }

    /**
     * Ticker state per slot: a start character and a refresh counter. The step slot drives its
     * pair.
     */
    private int digitalStartValue = 0;
    private int digitalLongTextRefresh = 0;
    private int dateStartValue = 0;
    private int dateLongTextRefresh = 0;
    private int watchStartValue = 0;
    private int watchLongTextRefresh = 0;
    private int phoneStartValue = 0;
    private int phoneLongTextRefresh = 0;
    private int weatherStartValue = 0;
    private int weatherLongTextRefresh = 0;
    private int stepStartValue = 0;
    private int stepLongTextRefresh = 0;

    // Shrinks the text size until the text fits the given width
    private float resizePaintTextSize(String textToDraw, float destinationSize, Paint paintObject) {

        // The shrink starts from the paint's current size, which callers set with resetTextPaint
        // just before. Repeated calls on one paint keep shrinking from where the last call
        // stopped, so after several lines have been fitted, its size fits the widest one.

        boolean textFits = false;
        // Text width scales with size. So 150 px at size 20 against a 124 px target measures 127.5
        // at 17 and stops at 16, which gives 120 px.
        float usingTextSize = paintObject.getTextSize();
        while (!textFits) {
            if (paintObject.measureText(textToDraw) > destinationSize) {
                usingTextSize = usingTextSize - 1.0f;
                paintObject.setTextSize(usingTextSize);
            } else {
                textFits = true;
            }
        }
        return usingTextSize;
    }

    /**
     * Builds <data dir>/data/<package>/icons/<prefix>_COMPLICATION_<slot>_icon.png, where the
     * prefix is SHARED_PREF_NAME up to its first underscore, "BlackLeather". The file is decoded
     * as ARGB_8888 on each call. A missing or unreadable file gives null, so callers fall back to
     * their text-only layouts.
     */
    private Bitmap getIcon(int complicationId) {

        String[] fileNameSplit = SHARED_PREF_NAME.split("_");

        File root = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        File iconFile = null;

        switch (complicationId) {
            case COMPLICATION_DIGITAL:
                iconFile = new File(root + "/" + fileNameSplit[0] + "_COMPLICATION_DIGITAL_icon.png");
                break;
            case COMPLICATION_DATE:
                iconFile = new File(root + "/" + fileNameSplit[0] + "_COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_WATCH:
                iconFile = new File(root + "/" + fileNameSplit[0] + "_COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_PHONE:
                iconFile = new File(root + "/" + fileNameSplit[0] + "_COMPLICATION_PHONE_icon.png");
                break;
            case COMPLICATION_WEATHER:
                iconFile = new File(root + "/" + fileNameSplit[0] + "_COMPLICATION_WEATHER_icon.png");
                break;
            case COMPLICATION_STEP:
                iconFile = new File(root + "/" + fileNameSplit[0] + "_COMPLICATION_STEP_icon.png");
                break;
        }

        Bitmap myBitmap = null;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            String path = iconFile.getAbsolutePath();

            myBitmap = BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return myBitmap;
    }

    private boolean drawComps() {
        // False only in ambient with isDrawCompsSwitch off.
        return !sharedPrefs.getBoolean("inAmbientMode", false) || sharedPrefs.getBoolean("isDrawCompsSwitch", true);
    }

    /**
     * Draws the slots in a fixed order: digital, left, date, right, steps. A later slot overlaps
     * an earlier one where they meet.
     */
    private void drawDigital(Canvas canvas, long now) {
        drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);
        drawComplications(COMPLICATION_WATCH, null, null, null, canvas);
        drawComplications(COMPLICATION_DATE, null, null, null, canvas);
        drawComplications(COMPLICATION_WEATHER, null, null, null, canvas);
        drawComplications(COMPLICATION_STEP, null, null, null, canvas);

    }

    private void drawAnalog(Canvas canvas, Time time) {

        // Reads the clock once per frame in the analog time zone.
        analogCalendar.setTimeInMillis(System.currentTimeMillis());

        float smoothSeconds = analogCalendar.get(Calendar.SECOND) + (analogCalendar.get(Calendar.MILLISECOND) / 1000f);
        // Converts seconds to degrees at 6° per second. Smooth mode adds the milliseconds, so 12.5
        // s gives 75°.
        float secRot = (sharedPrefs.getBoolean("isSmoothSwitch", false) ? smoothSeconds : analogCalendar.get(Calendar.SECOND)) * 6f;

        // No hands are drawn when isAnalogSwitch is off.
        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int hourForRotation = analogCalendar.get(Calendar.HOUR);
            int minuteForRotation = analogCalendar.get(Calendar.MINUTE);

            // The hour angle adds half a degree per minute and is cut to an int, so 10:45 gives
            // 300 + 22.5 = 322. Minutes move 6° each, so 3:30 gives 105° and 180°.
            int rotationHour = (int) ((hourForRotation * 30) + (minuteForRotation * 0.5f));
            int rotationMin = minuteForRotation * 6;

            // Outline ambient draws the plain hands; every other case draws the shaded hands.
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, rotationHour, rotationMin);
                } else {
                    analogNonAmbient(canvas, rotationHour, rotationMin, secRot);
                }
            } else {
                if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                    if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                        analogAmbient(canvas, rotationHour, rotationMin);
                    } else {
                        analogNonAmbient(canvas, rotationHour, rotationMin, secRot);
                    }
                } else {
                    analogNonAmbient(canvas, rotationHour, rotationMin, secRot);
                }
            }
        }

    }


    /**
     * Each hand rotates about its horizontal centre at 80% of its height, then is moved so that
     * point lands on the face centre. Placement uses the normal hand's size, so the ambient art
     * has to match it.
     */
    private void analogAmbient(Canvas canvas, int hourDegree, int minuteDegree) {
        handHourMatrix.reset();
        handHourMatrix.setRotate(hourDegree, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.80f);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 0.80f);
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minuteDegree, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.80f);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 0.80f);
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);

        // Centre cap: a black disc, then a white ring through the ambient filter, with a radius of
        // 4.5% of half the width (9 px on a 400 px face).
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 0.045f, ambientCircleCenterPaint);
        ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 0.045f, ambientCircleCenterPaint);
    }

    /**
     * Each hand draws its shadow first, shifted by the scaled offset, then the hand itself through
     * its colour-tint paint. The order is hour, minute, second, then the centre cap on top.
     */
    private void analogNonAmbient(Canvas canvas, int hourDegree, int minuteDegree, float secondDegree) {
        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(hourDegree, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 0.80f);
        handHourMatrix.setRotate(hourDegree, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.80f);
        handHourMatrixShadow.postTranslate((mCenterX - hourHandShadowBitmap.getWidth() / 2) + hourShadowX, (mCenterY - hourHandShadowBitmap.getHeight() * 0.80f) + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 0.80f);
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, colorHoursTintBitmapPaint);


        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(minuteDegree, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 0.80f);
        handMinuteMatrix.setRotate(minuteDegree, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.80f);
        handMinuteMatrixShadow.postTranslate((mCenterX - minuteHandShadowBitmap.getWidth() / 2) + minuteShadowX, (mCenterY - minuteHandShadowBitmap.getHeight() * 0.80f) + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 0.80f);
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

        // The second hand is left out in ambient and on widgets.
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget()) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            handSecondMatrixShadow.setRotate(secondDegree, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 0.80f);
            handSecondMatrix.setRotate(secondDegree, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 0.80f);
            handSecondMatrixShadow.postTranslate((mCenterX - secondHandShadowBitmap.getWidth() / 2) + secondShadowX, (mCenterY - secondHandBitmap.getHeight() * 0.80f) + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2, mCenterY - secondHandBitmap.getHeight() * 0.80f);
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }

        canvas.drawBitmap(centerBitmap, mCenterX - centerBitmap.getWidth() / 2, mCenterY - centerBitmap.getHeight() / 2, backgroundPaint);
    }

    /**
     * The matrices are kept and reset each frame rather than allocated on every draw.
     */
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();

    /**
     * Has no body; the numbers come from numbersBitmap in drawNumbers.
     */
    public void setNumbers() {

    }

    /**
     * Draws the numbers ring centred, through the number-colour filter, when isNumbersSwitch is on
     * (the default). In ambient this happens only for modes other than outline.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                    canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                        canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
            }
        }

    }

    /**
     * When shown, it registers the time-zone receiver (not for widgets) and rebuilds the formats;
     * when hidden, it unregisters the receiver. Both cases set isWatchfaceReady, so even a hidden
     * call lets onDraw draw the face.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget()) {
                registerReceiver();
            }
            initFormats();
        } else {
            if (!isWidget()) {
                unregisterReceiver();
            }
        }
        isWatchfaceReady = true;
    }

    /**
     * Subtracts the step and resets at -360 or below, so -358 minus 3 gives -361, which becomes 0.
     */
    private void setBackgroundRotateDegree(int degree) {
        backgroundRotateDegree = backgroundRotateDegree - degree;

        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    /**
     * The formats use the default locale at call time and digitalCalendar's zone; the receiver
     * rebuilds them when the zone changes.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE MMM, d", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    /**
     * Name of the preference file and, up to its first underscore, the prefix of the icon files.
     */
    private final String SHARED_PREF_NAME = "BlackLeather_Prefs";

    /**
     * On a time-zone change, only calendars whose pref is "default" follow it; a chosen zone stays
     * in place.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }

            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }

            // When the broadcast carries a "time-zone" extra, it sets the zone of time before time
            // is refreshed.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            initFormats();
        }
    };

    /**
     * Listens for ACTION_TIMEZONE_CHANGED; pair it with unregisterReceiver.
     */
    public void registerReceiver() {
        context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    public void unregisterReceiver() {
        // An IllegalArgumentException here only means the receiver was not registered, so it is
        // swallowed.
        try {
            context.unregisterReceiver(digitalTimeReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered, or already unregistered.
        }
    }

    private boolean stepsRequested;

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "connected GoogleAPI");
        // Cleared each time the client connects.
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    private PutDataRequest requestToSend;

    private int weatherCondition;

    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    /**
     * Chooses Celsius when isCelciusRadio is on (the default) and stores the text in the "temp"
     * pref; commit() writes synchronously.
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "°";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * Builds the date from dateLines, the dateFormat pref (default 2) and isAbrev.
     */
    public void setDateStrings() {

        DateFormatter dateFormatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 2), isAbrev);
        String[] stringArray = dateFormatter.getDateStringArray();

        if (stringArray[0] != null) {
            dateString1 = stringArray[0];
        }
    }

    /**
     * The stored currentTemp is taken as Fahrenheit and converted for Celsius. The icon comes from
     * WeatherIcons by condition (default -1) and is scaled by scale, so scaleAllImages must have
     * set scale first. drawClock is false in the meantime.
     */
    public void setWeather() {
        drawClock = false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();

        weatherIconBitmap = WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context);

        weatherIconBitmap = scaleImage(weatherIconBitmap, screenWidth, false);

        drawClock = true;
    }

    /**
     * Sends message MSG_UPDATE_TIME after updateTime milliseconds when the handler exists.
     */
    public void updateSeconds() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 20));
        }
    }

    /**
     * A stored zone id is passed to TimeZone.getTimeZone, which gives GMT for an id it does not
     * know; "default" uses the device zone.
     */
    public void setTimeZones() {

        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        } else {
            analogCalendar.setTimeZone(TimeZone.getDefault());
        }

        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        } else {
            digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Removes the pending redraw, so frames stop until start is called.
     */
    public void endWatchRefresh() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void setWidget(boolean widget) {
        isWidget = widget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * After this, any draw that uses these bitmaps fails until scaleAllImages, setupWidgetImage
     * and setWeather rebuild them. The output bitmap and the two masks are kept.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");
        recycleBitmap(backgroundBitmap);
        recycleBitmap(backgroundStringsBitmap);
        recycleBitmap(numbersBitmap);
        recycleBitmap(digitalPlateBitmap);
        recycleBitmap(digitalStringsPlateBitmap);
        recycleBitmap(stepPlateBitmap);
        recycleBitmap(stepStringsPlateBitmap);
        recycleBitmap(datePlateBitmap);
        recycleBitmap(dateStringsPlateBitmap);
        recycleBitmap(watchPhoneWeatherPlateBitmap);
        recycleBitmap(watchPhoneWeatherStringsPlateBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(minuteHandAmbientBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(centerBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    /**
     * Returns the smaller of two ints.
     */
    private int smaller(int x, int y) {
        if (x > y) {
            return y;
        } else {
            return x;
        }
    }

    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;
    /**
     * Ratio of screenWidth to the mask drawable's width. setImageScale sets it, and scaleImage and
     * the shadow offsets use it.
     */
    private float scale;

    /**
     * Counts 0, 1, 2, 3, 4 and then back to 0, so setStartCharacter moves the ticker on one frame
     * in five.
     */
    private int updateLongTextRefresh(int currentRefreshCount) {
        if (currentRefreshCount <= 3) {
            currentRefreshCount = currentRefreshCount + 1;
        } else {
            currentRefreshCount = 0;
        }

        return currentRefreshCount;
    }

    /**
     * The last step text fitted to stepTextPaint; setting it empty forces a refit.
     */
    private String tempSteps = "";
}
