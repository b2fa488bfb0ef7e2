/*
 * Renders an analog watch face with complication slots into one square ARGB bitmap, palletBitmap,
 * whose side is screenSize. That bitmap goes to an ImageView, into a widget image framed by a
 * watch picture, or onto a live-wallpaper canvas. Setup must run in a fixed order: setupEverything
 * builds preferences, paints and calendars; scaleAllImages decodes every drawable and scales it by
 * a factor taken from the mask image; setPaintTextSizes then sizes the text paints from the
 * resulting screen width. Each onDraw reads SharedPreferences to choose outline, grayscale or
 * full-color drawing, paints background, hands and the date, digital, battery, weather and step
 * slots, and trims the result with a mask. Outside widget use a Handler runnable repeats onDraw at
 * the "updateTime" delay, and a broadcast receiver refreshes the calendars when the system time or
 * zone changes.
 */
package com.peltera.watchface.mysticebony.watchface;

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

import com.peltera.watchface.mysticebony.R;
import com.peltera.watchface.mysticebony.utils.DateFormatter;
import com.peltera.watchface.mysticebony.utils.PelteraData;
import com.peltera.watchface.mysticebony.utils.Utils;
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
 * Draws the watch face onto a bitmap for the app, the widget and the live wallpaper.
 */
public class DrawWatchFace implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private final String TAG = "DrawWatchFace";

    /**
     * When true, onDraw leaves the ImageView alone, because setLiveWallpaper(Canvas, float) copies
     * palletBitmap onto the wallpaper canvas itself; resetEverything turns it on.
     */
    private boolean isLiveWallpaper = false;
    /**
     * Values of the "screenMode" preference. In the ambient or always-ambient state, 0 draws the
     * outline art in the ambient color, 2 turns every tint white over the full art, and any other
     * value, 1 included, keeps the theme colors on the full art.
     */
    private final int OUTLINE_MODE = 0, FULL_COLOR_MODE = 1, GRAYSCALE_MODE = 2;

    /**
     * What code that updateSeconds posts to mHandler after the "updateTime" delay.
     */
    private static final int MSG_UPDATE_TIME = 0;
    /**
     * Private SharedPreferences file that holds every option and cached value read below; getIcon
     * also splits this name on "_" and uses the first part as the prefix of stored icon file
     * names.
     */
    private final String SHARED_PREF_NAME = "MysticEbony_Prefs";
    private Context context;
    /**
     * palletBitmap is the square that every drawing call writes to through canvas; emptyWatch is
     * the watch frame laid over it for widgets and the wallpaper; widgetBitmap is rebuilt on each
     * widget onDraw at 1.4 times screenSize.
     */
    private Bitmap emptyWatch, palletBitmap, widgetBitmap;
    /**
     * scale is screenWidth divided by the mask drawable's width and multiplies every decoded
     * image; mCenterX and mCenterY are half of screenSize and serve as the pivot for hands, ticks
     * and rotating layers.
     */
    private float scale, mCenterX, mCenterY;

    private float date_xOffset, date_yOffset;

    private Paint weatherTextPaint, weatherBitmapPaint, stepTextPaint;

    /**
     * Shared by the built-in weather and step slots: each writes these four offsets just before
     * drawing, so after a frame they hold the values of whichever slot drew last.
     */
    private float mXOffset_weatherText, mYOffset_weatherText;
    private float mXOffset_weatherIcon, mYOffset_weatherIcon;

    /**
     * Loaded from assets at the start of setupEverything; createTextPaint(int) reads it, so every
     * text paint built after the load gets this font, while one built earlier would get null and
     * with it the default font.
     */
    private Typeface DIGITAL_NORMAL_TYPEFACE;

    /**
     * isWidget turns off the refresh loop, the time receiver, the seconds hand, the digital
     * seconds and the animation, thickens ranged bars, and makes onDraw reload weather, frame and
     * colors each time. drawClock is false while scaleAllImages or setWeather replace bitmaps, so
     * onDraw then paints only a black disc.
     */
    private boolean isWidget, drawClock;
    /**
     * Wraps palletBitmap; created once in setupEverything and used by onDraw for every layer.
     */
    private Canvas canvas;
    private ImageView imageView;
    private AppWidgetManager appWidgetManager;
    private ComponentName thisWidget;
    private RemoteViews remoteViews;

    /**
     * Created only in SetupTask.onPostExecute for non-widget use; otherwise it stays null, so
     * start, updateSeconds and endWatchRefresh do nothing.
     */
    private Handler mHandler;

    private int messageIncrement = 0;

    private Bitmap watchIconBitmap, phoneIconBitmap, stepCounterBitmap, weatherIconBitmap;
    /**
     * setImageScale first uses this field to hold the decoded mask for measuring and then recycles
     * it; scaleAllImages assigns the scaled background right after, so the field never keeps the
     * mask.
     */
    private Bitmap backgroundBitmap;
    private Bitmap background2Bitmap;
    private Bitmap background2AnimateBitmap;
    private Bitmap backgroundCentreBitmap;
    private Bitmap backgroundAmbientBitmap;
    private Bitmap chromeBitmap;
    private Bitmap chromeColorBitmap;
    private Bitmap ticksBitmap;
    private Bitmap numbersBitmap;
    private Bitmap numbersSmallBitmap;
    private Bitmap hourHandBitmap;
    private Bitmap hourHandColorBitmap;
    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap minuteHandColorBitmap;
    private Bitmap minuteHandAmbientBitmap;
    private Bitmap secondHandBitmap;
    private Bitmap secondHandColorBitmap;
    /**
     * Set to now on each onDraw and by the time receiver; the hands read analogCalendar, not this
     * object.
     */
    protected Time time;
    /**
     * Two calendars let the analog hands and the digital text follow different zones, chosen
     * through the "analogTimeZoneSelectedId" and "digitalTimeZoneSelectedId" preferences and
     * applied by setTimeZones.
     */
    private Calendar analogCalendar;
    private Calendar digitalCalendar;
    private Bitmap datePlateBitmap;
    private Bitmap dateAmbientPlateBitmap;
    private Bitmap batteryPlateBitmap;
    private Bitmap batteryAmbientPlateBitmap;
    /**
     * The mask is drawn last with a DST_IN paint. That keeps each face pixel only as far as the
     * mask pixel at the same spot is opaque, so transparent mask areas become transparent in
     * palletBitmap.
     */
    private Bitmap canvasMaskBitmap;
    private Paint canvasMaskPaint;
    /**
     * Paint for hands and shadows. resetHandsFilter swaps in a fresh white paint, and the
     * AMBIENT_COLOR option gives it a MULTIPLY filter in outline mode.
     */
    private Paint clockHandBitmapPaint;
    private Paint backgroundBitmapPaint;
    /**
     * These tint paints receive MULTIPLY color filters from setupOptions: each channel of the art
     * is multiplied by the chosen color, so white parts take the color exactly and black parts
     * stay black.
     */
    private Paint colorSecondsTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint numbersBitmapPaint;
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;
    /**
     * Shadow offsets in pixels, set by scaleAllImages as scale times 6 and 9, or 8 and 12 for the
     * second hand; at scale 0.75 the hour shadow sits 4.5 px right of and 6.75 px below its hand.
     */
    private float hourShadowX, hourShadowY;
    private float minuteShadowX, minuteShadowY;
    private float secondShadowX, secondShadowY;
    private boolean isRound;
    private int screenWidth, screenHeight;
    /**
     * Theme colors loaded by setThemeColors from the "...ColorPicker" preferences, with resource
     * colors as defaults; screenMode mirrors the "screenMode" preference at load time.
     */
    private int backgroundColor, highlight1Color, highlight2Color, textColor, ambientColor, screenMode;
    private int numbersColor, secondsColor, minutesColor, hoursColor;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    /**
     * Built by initFormats with digitalCalendar attached, so any text they format follows the
     * digital zone.
     */
    private SimpleDateFormat dayOfWeekFormat;
    private DateFormat dateFormat;
    private PutDataRequest requestToSend;
    private Paint tickPaint;
    /**
     * shortcutBWPaint carries a zero-saturation color matrix and turns small-image complications
     * gray in ambient; shortcutPaint draws them in color otherwise.
     */
    private Paint shortcutPaint, shortcutBWPaint;
    private Paint backgroundColorTintPaint;
    private Paint highlight1ColorTintPaint;
    private Paint ambientColorTintPaint;
    private Paint highlight2ColorTintPaint;
    private Paint ambientCircleCenterPaint;
    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;
    private Paint digitalMinutePaint;
    private Paint digitalHourPaint;
    private Paint digitalColonPaint;
    private Paint digitalAmPmPaint;
    private Paint digitalSecondsPaint;
    private Paint backgroundPaint;
    private Paint watchBatteryTextPaint;
    private Paint phoneBatteryTextPaint;
    private Paint datePaint;

    private Paint phoneBitmapPaint;
    private Paint watchBitmapPaint;
    /**
     * Ranged-value bars: the first paint draws the full-length track and the second the filled
     * part in the seconds color; strokes are 15 px for widgets and 4 px otherwise.
     */
    private Paint compRangedValue1Paint, compRangedValue2Paint;
    /**
     * Reused every frame; each matrix is reset before setRotate, so no transform carries over from
     * the previous frame.
     */
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();

    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();

    /**
     * Layout positions recomputed from the canvas size whenever their slot draws, so they always
     * match the current canvas.
     */
    private float digital_time_xOffset, digital_time_yOffset, digital_amPm_xOffset, digital_amPm_yOffset;
    private float batteryText_xOffset, batteryIcon_xOffset;
    private float phoneBatteryText_yOffset, phoneBatteryIcon_yOffset;
    private float watchBatteryText_yOffset, watchBatteryIcon_yOffset;
    private float phoneBattery_xOffset, watchBattery_xOffset;
    private boolean digitalMute;
    /**
     * Center of each third-party complication slot, written while that slot draws; they stay 0
     * until the slot has drawn once.
     */
    public float dateCenterX, dateCenterY;
    public float digitalCenterX, digitalCenterY;
    public float watchCenterX, watchCenterY;
    public float phoneCenterX, phoneCenterY;
    public float weatherCenterX, weatherCenterY;
    public float stepCenterX, stepCenterY;

    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 20;
    private long digital_mInteractiveUpdateRateMs = 20;

    /**
     * Option codes for setupOptions, which acts on BACKGROUND_COLOR, HIGHLIGHT1_COLOR,
     * HIGHLIGHT2_COLOR, NUMBER_COLOR, SECONDS_COLOR, MINUTES_COLOR, HOURS_COLOR, TEXT_COLOR and
     * AMBIENT_COLOR.
     */
    public static final int BACKGROUND_COLOR = 0, HIGHLIGHT1_COLOR = 4, HIGHLIGHT2_COLOR = 5, NUMBER_COLOR = 10, SECONDS_COLOR = 15, MINUTES_COLOR = 16, HOURS_COLOR = 17, TEXT_COLOR = 11, AMBIENT_COLOR = 9;
    /**
     * setupOptions has no branch for these codes, so passing one of them there changes no paint.
     */
    public static final int BACKGROUND1_COLOR = 1, BACKGROUND2_COLOR = 2, HIGHLIGHT_COLOR = 3, TEXT1_COLOR = 12, TEXT2_COLOR = 13, HANDS_COLOR = 14, GLOW_COLOR = 6, GLOW1_COLOR = 7, GLOW2_COLOR = 8;
    /**
     * Slot identifiers used by the drawComplications switch and, as text, in getIcon's file names.
     */
    public static final int COMPLICATION_DIGITAL = 0, COMPLICATION_DATE = 1, COMPLICATION_WATCH = 2, COMPLICATION_PHONE = 3, COMPLICATION_WEATHER = 4, COMPLICATION_STEP = 5;
    /**
     * Set by setWeather: the Fahrenheit value comes straight from the stored "currentTemp" and the
     * Celsius value is converted from it.
     */
    private int tempInCelcius, tempInFahrenheit, weatherCondition;
    /**
     * Text drawn by the built-in weather slot; setTemp replaces it with the number followed by
     * "°".
     */
    private String currentTemp = "-°";

    static final int DIGITAL_NORMAL_ALPHA = 255, DIGITAL_MUTE_ALPHA = 255;
    private boolean drawAmbient, digital_mLowBitAmbient;

    private String digital_mAmString, digital_mPmString;
    private float digital_mLineHeight;

    static final String DIGITAL_COLON_STRING = ":";
    /**
     * Key-value store opened in setupEverything; the weather values are read from it, not from
     * SharedPreferences.
     */
    private PelteraData pelteraData;

    /**
     * Reloaded from the "stepsTotal" preference each time the built-in step slot draws.
     */
    private int stepsTotal = 0;
    private boolean stepsRequested;
    /**
     * Passed with dateLines to DateFormatter in setDateStrings to choose the date text layout.
     */
    private boolean isAbrev = false;
    private int screenSize, dateLines = 1;
    /**
     * Set by onVisibilityChanged with either argument; until then onDraw, even with drawClock
     * true, skips background and complications and does only the mask pass.
     */
    private boolean isWatchfaceReady = false;
    private int digitalStartValue = 0, digitalLongTextRefresh = 0;
    private int dateStartValue = 0, dateLongTextRefresh = 0;
    private int watchStartValue = 0, watchLongTextRefresh = 0;
    private int phoneStartValue = 0, phoneLongTextRefresh = 0;
    private int weatherStartValue = 0, weatherLongTextRefresh = 0;
    private int stepStartValue = 0, stepLongTextRefresh = 0;
    /**
     * Last date and step text whose paint size was fitted; a frame with the same text skips
     * refitting, and resetEverything clears both so the next draw refits.
     */
    private String tempDate = "", tempSteps = "";

    /**
     * Sets up the watch face off the main thread, then draws it and starts the refresh loop.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs the three setup steps in their required order off the main thread; an
         * OutOfMemoryError or any other exception is only logged, so onPostExecute still runs on
         * whatever state was built.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after setup: marks the face ready, records "drawWatchfaceSetup"
         * as true, and for non-widget use creates a Handler and a runnable that draws and then
         * reposts itself.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            if (!isWidget) {
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        // The delay is the "updateTime" preference in milliseconds, read on every
                        // pass, so a changed value takes effect on the next frame; at the default
                        // of 30 ms the loop draws about 33 times per second.
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 30));
                    }
                };
            }
            // Applies the stored zone choices again before the first frame.
            setTimeZones();

            // Draws once here and again inside run(), which also schedules the next pass, so the
            // first two frames come back to back.
            onDraw();
            refreshWatchRunnable.run();
        }
    }

    /**
     * Assigned only for non-widget instances.
     */
    private Runnable refreshWatchRunnable;

    /**
     * Only stores the arguments; nothing is set up or drawn until createWatch or createWatchWidget
     * runs. imageView may be null, which onDraw checks.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Does the same setup as SetupTask, but synchronously on the caller's thread and without a
     * refresh loop, then draws one frame; resetEverything and the out-of-memory path of
     * setLiveWallpaper rely on it.
     */
    public synchronized void createWatchWidget() {
        //SETS UP EVERYTHING IN SYNCHRONIZE.
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();

        onVisibilityChanged(true);

        // Runs only when the stored phone battery text equals "100%", which is also what getString
        // returns when the key is missing.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start");
        }

        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Returns at once; the thread-pool executor lets setup run alongside other AsyncTasks instead
     * of waiting in the default serial queue.
     */
    public synchronized void createWatch() {
        // Sets up everything on a background thread.
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Restarts the loop after endWatchRefresh. Calling it while a pass is already scheduled adds a
     * second self-reposting chain, which doubles the draw rate.
     */
    public void start() {
        // Starts the refresh loop.

        if (mHandler != null) {
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 30));
        }
    }

    /**
     * ALL SETUP IS DONE HERE.
     */
    private void setupEverything() {
        // Must run before scaleAllImages and setPaintTextSizes, because it creates sharedPrefs,
        // canvas and every paint they change.
        Resources resources = context.getResources();

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        // Stays false until SetupTask or createWatchWidget finishes, so a reader of this
        // preference can tell whether setup is complete.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        time = new Time();

        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");
        // ARGB_8888 keeps an alpha channel, which the DST_IN mask pass needs to make the areas
        // outside the face transparent.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);
        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);
        highlight1ColorTintPaint = new Paint();
        highlight1ColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        highlight1ColorTintPaint.setAntiAlias(true);
        highlight1ColorTintPaint.setStyle(Paint.Style.FILL);
        highlight1ColorTintPaint.setTextAlign(Paint.Align.CENTER);
        highlight2ColorTintPaint = new Paint();
        highlight2ColorTintPaint.setColor(context.getResources().getColor(R.color.dark_red));
        highlight2ColorTintPaint.setAntiAlias(true);
        highlight2ColorTintPaint.setStyle(Paint.Style.FILL);
        highlight2ColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(3);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(2);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.white));
        tickPaint.setStrokeWidth(2);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setAntiAlias(false);
        tickPaint.clearShadowLayer();
        analogCalendar = Calendar.getInstance();
        digitalCalendar = Calendar.getInstance();
        // setTimeZones needs sharedPrefs and both calendars, all of which are created above this
        // point.
        date = new Date();
        setTimeZones();
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);
        datePaint = new Paint();
        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);
        digitalHourPaint = new Paint();
        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);
        digitalMinutePaint = new Paint();
        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        digitalMinutePaint.setColor(resources.getColor(R.color.black));
        digitalAmPmPaint = new Paint();
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);
        digitalSecondsPaint = new Paint();
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);
        digitalColonPaint = new Paint();
        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.black));
        watchBatteryTextPaint = new Paint();
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.black));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_ATOP with an opaque color paints every visible icon pixel in that color while
        // keeping the icon's alpha, so icons read as solid shapes; the TEXT_COLOR option later
        // swaps in the text color.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);
        stepTextPaint = new Paint();
        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBatteryTextPaint = new Paint();
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.black));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);
        weatherTextPaint = new Paint();
        weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.black));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(filter);
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandBitmapPaint.setFilterBitmap(true);
        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);
        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);
        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.black));
        numbersBitmapPaint.setFilterBitmap(true);
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the destination scaled by the mask's alpha and ignores the mask's color.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        // Saturation 0 maps every color to its gray level.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter2 = new ColorMatrixColorFilter(matrix);
        shortcutBWPaint.setColorFilter(filter2);
        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);
        complicationTextPaint = new Paint();
        complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);
        complicationLongTextPaint = new Paint();
        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
        compRangedValue1Paint = new Paint();
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        // Widgets use a thicker stroke for ranged bars.
        if (isWidget) {
            compRangedValue1Paint.setStrokeWidth(15);
        } else {
            compRangedValue1Paint.setStrokeWidth(4);
        }
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        compRangedValue2Paint = new Paint();
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if (isWidget) {
            compRangedValue2Paint.setStrokeWidth(15);
        } else {
            compRangedValue2Paint.setStrokeWidth(4);
        }
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);

        // Loads the color fields last; scaleAllImages later applies them to the paints through
        // setThemeOptions.
        setThemeColors();
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        currentTemp = "13°";
    }

    /**
     * Each color falls back to a resource color when its preference is missing; screenMode falls
     * back to OUTLINE_MODE.
     */
    private void setThemeColors() {
        backgroundColor = sharedPrefs.getInt("backgroundColorPicker", context.getResources().getColor(R.color.holo_blue_light));
        highlight2Color = sharedPrefs.getInt("highlight2ColorPicker", context.getResources().getColor(R.color.dark_red));
        numbersColor = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.white));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.dark_red));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.dark_red));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.dark_red));
        textColor = sharedPrefs.getInt("textColorPicker", context.getResources().getColor(R.color.white));
        highlight1Color = sharedPrefs.getInt("highlight1ColorPicker", context.getResources().getColor(R.color.holo_blue_dark));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white));
        screenMode = sharedPrefs.getInt("screenMode", OUTLINE_MODE);
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Reloads the stored colors and applies each one to its paints; the ambient color is left out
     * here and is applied only by setAmbientScreenColors in outline mode.
     */
    public void setThemeOptions() {
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(HIGHLIGHT2_COLOR, highlight2Color);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT_COLOR, textColor);
        setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
    }

    /**
     * Maps one option code to the paints it colors. BACKGROUND_COLOR is tested on its own and the
     * rest form one chain; a code outside the listed set changes nothing.
     */
    public void setupOptions(int option, int color) {

        if (option == BACKGROUND_COLOR) {
            // setColor also replaces alpha with the color's own, so alpha 30 must be set after it;
            // 30 of 255 leaves the tint about 12 percent opaque.
            backgroundColorTintPaint.setColor(color);
            backgroundColorTintPaint.setAlpha(30);
        }

        if (option == HIGHLIGHT2_COLOR) {
            // MULTIPLY gives each result channel as art channel times color channel divided by
            // 255; for example, under color 0x8B0000 a white pixel becomes 0x8B0000 and a mid-gray
            // 0x808080 pixel becomes about 0x450000.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            highlight2ColorTintPaint.setColorFilter(filter);
        } else if (option == NUMBER_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(filter);
        } else if (option == SECONDS_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(filter);
            // The seconds color also colors the digital seconds and the filled part of ranged
            // bars.
            digitalSecondsPaint.setColor(color);
            compRangedValue2Paint.setColor(color);
        } else if (option == MINUTES_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(filter);
        } else if (option == HOURS_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter);
        } else if (option == TEXT_COLOR) {
            digitalHourPaint.setColor(color);
            digitalMinutePaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            digitalColonPaint.setColor(color);
            weatherTextPaint.setColor(color);
            complicationTextPaint.setColor(color);
            complicationLongTextPaint.setColor(color);
            stepTextPaint.setColor(color);
            datePaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            // Icons drawn with these paints become solid shapes in the text color; stepTextPaint
            // gets the filter too, because the built-in step icon is drawn with it.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            weatherBitmapPaint.setColorFilter(filter);
            stepTextPaint.setColorFilter(filter);
            watchBitmapPaint.setColorFilter(filter);
            phoneBitmapPaint.setColorFilter(filter);
        } else if (option == HIGHLIGHT1_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            highlight1ColorTintPaint.setColorFilter(filter);
        } else if (option == AMBIENT_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(filter);
            // Ambient color tick paint
            tickPaint.setColor(color);
            // In outline ambient this tints the hand bitmaps as well, and the filter stays on
            // clockHandBitmapPaint until resetHandsFilter replaces the paint.
            PorterDuffColorFilter filter2 = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandBitmapPaint.setColorFilter(filter2);
        }
    }

    /**
     * Replacing the paint drops any ambient MULTIPLY filter, so full-color hands draw untinted.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Determines whether in ambient mode or not, sets correct colors
     */
    public void setAmbientScreenColors() {
        // The ambient flag and the always-ambient flag lead to the same three cases. Outline mode
        // paints text, icons, seconds, ticks and hands in the ambient color. Grayscale sets every
        // tint to white, which under MULTIPLY leaves the art unchanged. Any other mode restores
        // the theme.
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));

                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                // The hand filter is reset first because the outline branch may have left an
                // ambient tint on clockHandBitmapPaint.
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, Color.WHITE);
                setupOptions(HIGHLIGHT2_COLOR, Color.WHITE);
                setupOptions(NUMBER_COLOR, Color.WHITE);
                setupOptions(SECONDS_COLOR, Color.WHITE);
                setupOptions(MINUTES_COLOR, Color.WHITE);
                setupOptions(HOURS_COLOR, Color.WHITE);
                setupOptions(TEXT_COLOR, Color.WHITE);
                setupOptions(HIGHLIGHT1_COLOR, Color.WHITE);
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));

                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, Color.WHITE);
                setupOptions(HIGHLIGHT2_COLOR, Color.WHITE);
                setupOptions(NUMBER_COLOR, Color.WHITE);
                setupOptions(SECONDS_COLOR, Color.WHITE);
                setupOptions(MINUTES_COLOR, Color.WHITE);
                setupOptions(HOURS_COLOR, Color.WHITE);
                setupOptions(TEXT_COLOR, Color.WHITE);
                setupOptions(HIGHLIGHT1_COLOR, Color.WHITE);
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    private Paint createTextPaint(int defaultInteractiveColor) {
        return createTextPaint(defaultInteractiveColor, DIGITAL_NORMAL_TYPEFACE);
    }

    /**
     * PAINT
     *
     * @param defaultInteractiveColor Resources.getColor
     * @param typeface                Resources
     * @return Complication and digital Paints
     */
    protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(defaultInteractiveColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Only resetTextPaint's third argument counts: the size is that value times screenWidth / 300.
     * screenWidth is set in scaleAllImages, so this must follow it; before that screenWidth is 0
     * and every size would be 0. Example: a screenWidth of 450 gives the hour paint 35 × 1.5 =
     * 52.5 px.
     */
    public void setPaintTextSizes() {
        Resources resources = context.getResources();

        // Fixed to true; no shape check is made here.
        isRound = true;
        int digitalFontSizeHour = 0;
        int digitalFontSizeMinute = 0;
        int amPmFontSize = 0;
        int digitalFontSizeSeconds = 0;
        int digitalColonSize = 0;
        int watchBatteryTextSize = 0;
        int phoneBatteryTextSize = 0;
        int weatherSize = 0;

        //RE-SIZE THE PAINTS ACCORDINGLY
        if (true) {
            digitalFontSizeHour = 170;
            digitalFontSizeMinute = 60;
            amPmFontSize = 55;
            digitalFontSizeSeconds = 70;
            digitalColonSize = 74;
            watchBatteryTextSize = 73;
            phoneBatteryTextSize = 73;
            weatherSize = 80;
            resetTextPaint(digitalHourPaint, digitalFontSizeHour, 35);
            resetTextPaint(digitalMinutePaint, digitalFontSizeMinute, 23);
            resetTextPaint(digitalAmPmPaint, amPmFontSize, 13);
            resetTextPaint(digitalSecondsPaint, digitalFontSizeSeconds, 17);
            resetTextPaint(digitalColonPaint, digitalColonSize, 27);
            resetTextPaint(watchBatteryTextPaint, watchBatteryTextSize, 18);
            resetTextPaint(phoneBatteryTextPaint, phoneBatteryTextSize, 18);
            resetTextPaint(weatherTextPaint, weatherSize, 18);
        }
    }

    /**
     * Gives every text paint and every icon filter one color; the outline ambient path calls it
     * before setupOptions overrides some of them.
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
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);
        phoneBitmapPaint.setColorFilter(filter);
        weatherBitmapPaint.setColorFilter(filter);
        stepTextPaint.setColorFilter(filter);
    }

    /**
     * Pads to at least two digits: 7 becomes "07" and 12 stays "12".
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Any value other than Calendar.AM yields the PM text.
     */
    private String getAmPmString(int amPm) {
        return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
    }

    /**
     * Set by the built-in digital slot to the same instant as digitalCalendar.
     */
    private Date date;

    /**
     * drawClock is cleared first, so a frame drawn from the handler meanwhile paints only a black
     * disc instead of half-replaced bitmaps.
     */
    public void scaleAllImages() {
        drawClock = false;

        screenWidth = screenSize;
        screenHeight = screenSize;
        mCenterX = screenSize / 2f;
        mCenterY = screenSize / 2f;

        // Must run before any scaleImage call, since those multiply by scale. Example: a 400 px
        // wide mask with screenSize 300 gives scale 0.75, so a 400 × 400 layer becomes 300 × 300.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);

        // Theme colors are applied first and then overridden by the ambient choice, so ambient
        // colors win while ambient is on.
        setThemeOptions();
        setAmbientScreenColors();
        setNumbers();
        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background), screenWidth, false);
        background2Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_2), screenWidth, false);
        background2AnimateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_2_animate), screenWidth, false);
        backgroundCentreBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_centre), screenWidth, false);
        backgroundAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_ambient), screenWidth, false);
        chromeBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_chrome), screenWidth, false);
        chromeColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_chrome_color), screenWidth, false);
        ticksBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_ticks), screenWidth, false);
        numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers), screenWidth, false);
        numbersSmallBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_small), screenWidth, false);
        hourHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour), screenWidth, false);
        hourHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_color), screenWidth, false);
        hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);
        hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);
        minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute), screenWidth, false);
        minuteHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_color), screenWidth, false);
        minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);
        minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);
        secondHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second), screenWidth, false);
        secondHandColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_color), screenWidth, false);
        secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);
        datePlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date), screenWidth, false);
        dateAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date_ambient), screenWidth, false);
        batteryPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_battery), screenWidth, false);
        batteryAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_battery_ambient), screenWidth, false);
        // Widgets need the frame picture loaded before the first composed frame.
        if (isWidget) {

            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));

        }
        watchIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch), screenWidth, false);
        phoneIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone), screenWidth, false);
        stepCounterBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), screenWidth, false);
        // setWeather sets drawClock back to true when it returns, so drawing resumes before the
        // mask below is decoded; the try around onDraw's mask pass catches the exception from a
        // mask that is not ready yet.
        setWeather();
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);
        // The shadow offsets grow with scale, so they keep the same look at any face size.
        hourShadowX = scale * 6;
        hourShadowY = scale * 9;
        minuteShadowX = scale * 6;
        minuteShadowY = scale * 9;
        secondShadowX = scale * 8;
        secondShadowY = scale * 12;
        drawClock = true;
    }

    /**
     * Decodes the mask only to read its width, then recycles it.
     */
    private void setImageScale(Resources resources, int drawableResourceID) {
        Log.d(TAG, "setImageScale()");
        backgroundBitmap = BitmapFactory.decodeResource(resources, drawableResourceID);
        scale = (float) screenWidth / backgroundBitmap.getWidth();
        Log.d(TAG, "screenWidth:" + screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + scale);
        recycleBitmap(backgroundBitmap);
    }

    /**
     * When isClockImage is false, size is ignored and both sides are multiplied by scale. When it
     * is true, the image is scaled only if it is wider than size + 1, for example 401 px against a
     * size of 300, and is otherwise returned as decoded.
     */
    private Bitmap scaleImage(Bitmap bitmapResource, int size, boolean isClockImage) {
        if (!isClockImage) {
            return Bitmap.createScaledBitmap(bitmapResource, (int) (bitmapResource.getWidth() * scale), (int) (bitmapResource.getHeight() * scale), true);
        } else {
            if (bitmapResource.getWidth() > size + 1) {
                return Bitmap.createScaledBitmap(bitmapResource, (int) (bitmapResource.getWidth() * scale), (int) (bitmapResource.getHeight() * scale), true);
            } else {
                return bitmapResource;
            }
        }
    }

    /**
     * Frees the bitmaps and rebuilds synchronously in widget mode, so setupWidgetImage loads
     * emptyWatch, which setLiveWallpaper needs; it then switches to wallpaper mode. Clearing the
     * text caches makes the next draw refit the date and step paints.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        tempDate = "";
        tempSteps = "";
    }

    /**
     * Draws the face and then the frame over it, both centered on (xMid, yMid). A "wallpaperSize"
     * other than 0 ignores the given xMid and centers horizontally. With "wallpaperPlacement" 2,
     * the default, the frame's top sits 2.5 percent below the canvas top; with 3 its bottom sits
     * at 66 percent of the height; with any other value at 86 percent.
     */
    public void setLiveWallpaper(Canvas canvas, float xMid) {
        if (canvas != null) {
            try {
                float yMid = 0;
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    xMid = canvas.getWidth() / 2;
                }
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    // Example with a 2000 px canvas and a 600 px frame: yMid is 50 + 300 = 350
                    // here, 1320 − 300 = 1020 for placement 3, and 1720 − 300 = 1420 otherwise.
                    yMid += (canvas.getHeight() * .025f);
                    yMid += emptyWatch.getHeight() / 2;
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    yMid += (canvas.getHeight() * .66f);
                    yMid -= emptyWatch.getHeight() / 2;
                } else {
                    yMid += (canvas.getHeight() - canvas.getHeight() * .140f);
                    yMid -= emptyWatch.getHeight() / 2;
                }
                canvas.drawBitmap(palletBitmap, xMid - palletBitmap.getWidth() / 2, yMid - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, xMid - emptyWatch.getWidth() / 2, yMid - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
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
     * Returns the stored bitmap when the device's shorter side is larger than its width, and
     * otherwise a square copy scaled to that shorter side. Example: a 1080 × 1920 display and a
     * 1400 px widget bitmap give 1080 × 1080. Returns null when scaling fails.
     */
    public Bitmap getWidgetBitmap() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int widthDevice = size.x;
        int heightDevice = size.y;
        int widthTemp = widgetBitmap.getWidth();
        if (smaller(widthDevice, heightDevice) > widthTemp) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, smaller(widthDevice, heightDevice), smaller(widthDevice, heightDevice), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The index comes from the "widgetImage" preference; 0 to 7 each pick a frame drawable sized
     * from screenSize × 1.48, and any other value leaves emptyWatch as it was. onDraw calls this
     * on each widget frame, so the frame is decoded again every time.
     */
    public void setupWidgetImage(int image) {
        switch (image) {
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
        }
    }

    /**
     * Returns null instead of throwing when scaling fails.
     */
    private Bitmap resizeBitmap(Bitmap toResize, int reqWidth, int reqHeight) {
        try {
            return Bitmap.createScaledBitmap(toResize, reqWidth, reqHeight, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws 12 lines at 30 degree steps from the inner radius out to the face edge with
     * ambientColorTintPaint, so whatever style and color that paint last had apply. Example:
     * screenSize 400 gives center 200 and inner radius 150; index 3, at 90 degrees, runs from
     * (350, 200) to (400, 200).
     */
    private void drawTicks(Canvas canvas) {
        float mInnerTickRadius;
        float mOuterTickRadius;

        // Faces over 300 px get 50 px ticks, smaller ones 10 px ticks.
        if (screenSize > 300) {
            mInnerTickRadius = mCenterX - 50;
        } else {
            mInnerTickRadius = mCenterX - 10;
        }

        mOuterTickRadius = mCenterX;
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * mInnerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * mInnerTickRadius;
            float outerX = (float) Math.sin(tickRot) *
                    mOuterTickRadius;
            float outerY = (float) -Math.cos(tickRot) * mOuterTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY,
                    ambientColorTintPaint);
        }
    }

    /**
     * One frame: refresh widget state if needed, draw the background and hands, the digital slot,
     * then the other slots unless they are hidden, apply the mask, and deliver the bitmap to the
     * widget or the ImageView; in wallpaper mode nothing is delivered, since the wallpaper copies
     * palletBitmap itself.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }

        long now = System.currentTimeMillis();

        time.setToNow();

        // Widgets have no receiver and no loop, so weather, frame, colors and zones are reloaded
        // on every draw.
        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }
        if (drawClock) {
            if (isWatchfaceReady) {
                drawBackground(canvas);
                // The digital slot is drawn before the drawComps check, so the time stays visible
                // when the other complications are hidden in ambient.
                drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);

                if (drawComps()) {
                    drawDigital(canvas, now);
                }
            }
        } else {
            // Shown while bitmaps are being replaced.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 1.0f, backgroundPaint);
        }
        // Runs after every other layer, so the mask trims everything, complications included.
        try {
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isWidget) {

            // Example: screenSize 300 gives a 420 × 420 bitmap with the face placed at (60, 60)
            // and emptyWatch centered over it.
            int widthTemp = (int) (screenSize * 1.4);
            int heightTemp = (int) (screenSize * 1.4);
            widgetBitmap = Bitmap.createBitmap(widthTemp, heightTemp, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(widgetBitmap);
            c.drawBitmap(palletBitmap, c.getWidth() / 2 - palletBitmap.getWidth() / 2, c.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
            c.drawBitmap(emptyWatch, c.getWidth() / 2 - emptyWatch.getWidth() / 2, c.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
        } else if (!isLiveWallpaper) {

            // In wallpaper mode nothing is pushed here; setLiveWallpaper reads palletBitmap
            // directly.
            if (imageView != null) {
                imageView.setImageBitmap(palletBitmap);
            }
        }
    }

    /**
     * Sets drawAmbient, which the complication code reads later in the same frame, so this must
     * run before drawComplications. Outline mode in either ambient state draws the outline art;
     * every other case draws the full art.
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

    /**
     * Layer order: a black disc, the ambient hands, the outline art and ticks over them, then a
     * black disc of radius 0.55 times half the width with a ring around it; on a 400 px face that
     * disc has radius 110 and covers the hands within it. The paint is left as a white stroke,
     * which the next frame's ticks and ambient plates reuse.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 1.0f, backgroundPaint);
        drawAnalog(canvas, time);
        //  OVER ANALOG HANDS
        canvas.drawBitmap(backgroundAmbientBitmap, 0, 0, ambientColorTintPaint);
        drawTicks(canvas);

        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * .550f, ambientColorTintPaint);

        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * .550f, ambientColorTintPaint);
    }

    /**
     * Current angles of the two rotating layers in degrees, counting down from 0.
     */
    private int backgroundRotateDegree, backgroundCenterRotateDegree;

    /**
     * Subtracts speed and snaps to 0 once the angle is at or below −360, dropping any remainder:
     * with speed 7, −357 becomes −364 and then 0.
     */
    private void setBackgroundRotateDegree(int speed) {
        backgroundRotateDegree -= speed;
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    /**
     * Same wrap as setBackgroundRotateDegree, for the center layer.
     */
    private void setBackgroundCenterRotateDegree(int speed) {
        backgroundCenterRotateDegree -= speed;
        if (backgroundCenterRotateDegree <= -360) {
            backgroundCenterRotateDegree = 0;
        }
    }

    /**
     * The angles advance only while animation is on and the face is neither ambient,
     * always-ambient nor a widget; otherwise the layers draw at their last angle, so switching
     * animation off freezes them rather than resetting them. The center layer turns animationSpeed
     * + 5 degrees per frame and the outer ring animationSpeed.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            setBackgroundCenterRotateDegree(sharedPrefs.getInt("animationSpeed", 2) + 5);

            canvas.save();
            canvas.rotate(backgroundCenterRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(backgroundCenterRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
        }
        // The tint is a translucent disc over the whole face, with the alpha of 30 from
        // setupOptions.
        if (sharedPrefs.getBoolean("isBackgroundSwitch", false)) {
            //  TINT
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 1.0f, backgroundColorTintPaint);
        }

        //BETWEEN ANALOG HANDS
        drawNumbers(canvas);

        // Hands are drawn after the numbers and before the second ring, chrome and centre, so
        // those upper layers cover them.
        drawAnalog(canvas, time);

        canvas.drawBitmap(background2Bitmap, 0, 0, backgroundBitmapPaint);
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            setBackgroundRotateDegree(sharedPrefs.getInt("animationSpeed", 2));

            canvas.save();
            canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(background2AnimateBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(background2AnimateBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
        }

        //OVER ANALOG HANDS
        canvas.drawBitmap(ticksBitmap, 0, 0, highlight2ColorTintPaint);
        // The ticks take the highlight-2 tint, the small numbers the number tint and the chrome
        // color layer the highlight-1 tint; the centre piece is the last background layer, over
        // the hand pivots.
        canvas.drawBitmap(numbersSmallBitmap, canvas.getWidth() / 2 - numbersSmallBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersSmallBitmap.getHeight() / 2, numbersBitmapPaint);
        canvas.drawBitmap(chromeBitmap, 0, 0, backgroundBitmapPaint);
        canvas.drawBitmap(chromeColorBitmap, 0, 0, highlight1ColorTintPaint);
        canvas.drawBitmap(backgroundCentreBitmap, canvas.getWidth() / 2 - backgroundCentreBitmap.getWidth() / 2, canvas.getHeight() / 2 - backgroundCentreBitmap.getHeight() / 2, backgroundBitmapPaint);

    }

    /**
     * Loads icon of complication chosen by user.
     *
     * @return the stored icon, or null if it can't be loaded
     */

    private Bitmap getIcon(int complication) {

        // Builds the path <data dir>/data/<package>/icons/<prefix>_COMPLICATION_<slot>_icon.png,
        // where prefix is the part of SHARED_PREF_NAME before "_". An unknown slot leaves the file
        // null; the resulting exception is caught and null is returned, as decodeFile also returns
        // for a missing file.
        File directory = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        File myImageFile = null;
        String[] prefArray = SHARED_PREF_NAME.split("_");
        Bitmap bitmap = null;
        switch (complication) {
            case COMPLICATION_DATE:
                myImageFile = new File(directory + "/" + prefArray[0] + "_" + "COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_DIGITAL:
                myImageFile = new File(directory + "/" + prefArray[0] + "_" + "COMPLICATION_DIGITAL_icon.png");
                break;
            case COMPLICATION_PHONE:
                myImageFile = new File(directory + "/" + prefArray[0] + "_" + "COMPLICATION_PHONE_icon.png");
                break;
            case COMPLICATION_STEP:
                myImageFile = new File(directory + "/" + prefArray[0] + "_" + "COMPLICATION_STEP_icon.png");
                break;
            case COMPLICATION_WATCH:
                myImageFile = new File(directory + "/" + prefArray[0] + "_" + "COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_WEATHER:
                myImageFile = new File(directory + "/" + prefArray[0] + "_" + "COMPLICATION_WEATHER_icon.png");
                break;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(myImageFile.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * For a null bitmap the exception is caught and the same null is returned. Example: a 200 ×
     * 100 bitmap with a wantedSize of 50 gives ratio 0.25 and a 50 × 25 result.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float wantedSize, boolean filter) {
        try {
            // Fit the longer side to wantedSize, keeping the aspect ratio.
            float ratio = Math.min(wantedSize / bitmap.getWidth(), wantedSize / bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(ratio * bitmap.getHeight()), filter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Restricts the amount of characters on watchface
     */
    private String getTickerText(String tickerText, int index, int limitTickerCharacters) {
        // Text no longer than the limit is returned unchanged. Otherwise up to limit characters
        // starting at index are returned: "Hello World" with index 3 and limit 5 gives "lo Wo",
        // and with index 8 gives "rld". An index past the end throws inside the try, and the full
        // text is returned.
        if (tickerText.length() > limitTickerCharacters) {
            try {
                int length = tickerText.length();

                if ((index + limitTickerCharacters) < length) {
                    length = index + limitTickerCharacters;
                }
                tickerText = tickerText.substring(index, length);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tickerText;
    }


    /**
     * Moves a scrolling start position on by one only when index is 0, wrapping after the last
     * character: for a five character name, 3 becomes 4 and 4 becomes 0.
     */
    private int setStartCharacter(String tempName, int startValue, int index) {
        if (index == 0) {
            if (startValue < tempName.length() - 1) {
                return startValue + 1;
            } else {
                return 0;
            }
        } else {
            return startValue;
        }
    }


    /**
     * Lowers the paint's own size 1 px at a time until the text's measured width fits maxTextSize,
     * and returns the final size; callers then draw with the paint, so the change persists on it.
     * It never enlarges, which is why callers first restore a base size with resetTextPaint.
     * Example: text 220 px wide at 40 px with a 200 px limit ends near 36 px.
     */
    private float resizePaintTextSize(String text, float maxTextSize, Paint paint) {
        boolean tooBig = true;
        float startTextSize = paint.getTextSize();
        float endTextSize = startTextSize;
        while (tooBig) {
            float textWidth = paint.measureText(text);
            if (textWidth > maxTextSize) {
                endTextSize -= 1;
                paint.setTextSize(endTextSize);
            } else {
                tooBig = false;
            }
        }
        return endTextSize;
    }

    private void drawComplications(int complication, Bitmap complicationBitmap, String complicationText, String complicationSubText, Canvas canvas) {
        // Null text and subtext become "". Every slot reads its "isThirdPartyComp..." preference:
        // off draws the built-in content, on decodes the "_"-joined record stored under the
        // matching "COMPLICATION_..._DATA" preference.
        if (complicationText == null) {
            complicationText = "";
        }
        if (complicationSubText == null) {
            complicationSubText = "";
        }

        switch (complication) {
            case COMPLICATION_DATE:
                // Example for a 400 px canvas: the date slot is centered at (200, 155.6) and its
                // text may be up to 160 px wide.
                dateCenterX = canvas.getWidth() / 2;
                dateCenterY = canvas.getHeight() * .3890625f;
                float dateTextMaxSize = canvas.getHeight() * .4f;
                float dateIconMaxSize = canvas.getHeight() * .046875f;
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                        if (drawAmbient) {
                            canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * .3890625f - dateAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(datePlateBitmap, canvas.getWidth() / 2 - datePlateBitmap.getWidth() / 2, canvas.getHeight() * .3890625f - datePlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                        }
                        setDateStrings();
                        date_yOffset = (float) (canvas.getHeight() * .409);
                        date_xOffset = canvas.getWidth() / 2;

                        // The paint is reset to 15 scaled units, 20 px on a 400 px screen, and
                        // fitted only when the date text changed since the last fit, which saves
                        // measuring on unchanged frames.
                        if (!dateString1.equals(tempDate)) {
                            resetTextPaint(datePaint, 66, 15);
                            resizePaintTextSize(dateString1, dateTextMaxSize, datePaint);
                            tempDate = dateString1;
                        }
                        canvas.drawText(dateString1, date_xOffset, date_yOffset, datePaint);
                    }
                } else {
                    String compValue = "COMPLICATION_DATE_DATA";
                    String compData = sharedPrefs.getString(compValue, "");
                    // Stored layout: [0] icon flag, [1] type or text, [2] value, [3] ranged value,
                    // [4] minimum, [5] maximum, [6] long-text flag. The flag is read from the end,
                    // so an underscore in a text field moves only the text after it.
                    String[] compArray = compData.split("_");
                    boolean isLongText = false;
                    boolean isIcon = false;
                    String complicationType = complicationText;
                    String complicationValue = complicationSubText;
                    // With fewer than seven fields the passed-in text is kept, which is empty for
                    // calls from this class, so nothing further is drawn.
                    if (compArray.length >= 7) {
                        isIcon = Boolean.parseBoolean(compArray[0]);
                        isLongText = Boolean.parseBoolean(compArray[compArray.length - 1]);
                        complicationType = compArray[1];
                        complicationValue = compArray[2];
                    }
                    Bitmap icon;
                    // A true icon flag loads the stored icon file; otherwise the bitmap argument
                    // is used, which is null for calls from this class.
                    if (isIcon == true) {
                        icon = getIcon(complication);
                    } else {
                        icon = complicationBitmap;
                    }

                    // Long text in this slot is not wrapped; it is shortened and drawn on one
                    // line.
                    if (isLongText) {
                        if (drawAmbient) {
                            canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * .3890625f - dateAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(datePlateBitmap, canvas.getWidth() / 2 - datePlateBitmap.getWidth() / 2, canvas.getHeight() * .3890625f - datePlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, dateIconMaxSize, true);
                            String text1;
                            // Text longer than 20 characters is cut to 18 plus "...", so a 25
                            // character text becomes 21 characters.
                            if (complicationType.length() > 20) {
                                text1 = complicationType.substring(0, 18) + "...";
                            } else {
                                text1 = complicationType.substring(0, complicationType.length());
                            }
                            resetTextPaint(complicationTextPaint, 75, 14);
                            resizePaintTextSize(text1, dateTextMaxSize - icon.getWidth(), complicationTextPaint);
                            // The text is shifted right by 0.6 icon widths and the icon sits to
                            // its left; adding 0.36 times the text size to the baseline makes the
                            // glyphs look vertically centered on the slot.
                            canvas.drawText(text1, dateCenterX + icon.getWidth() * .6f, dateCenterY + complicationTextPaint.getTextSize() * .36f, complicationTextPaint);
                            canvas.drawBitmap(icon, dateCenterX - (complicationTextPaint.measureText(text1) * .55f) - icon.getWidth() / 2, dateCenterY - icon.getHeight() / 2, watchBitmapPaint);
                        } else {
                            String text1;
                            if (complicationType.length() > 22) {
                                text1 = complicationType.substring(0, 20) + "...";
                            } else {
                                text1 = complicationType.substring(0, complicationType.length());
                            }
                            resetTextPaint(complicationTextPaint, 75, 14);
                            resizePaintTextSize(text1, dateTextMaxSize, complicationTextPaint);
                            canvas.drawText(text1, dateCenterX, dateCenterY + complicationTextPaint.getTextSize() * .36f, complicationTextPaint);
                        }
                    } else {
                        // Short text draws the plate only when there is text. datePaint is shrunk
                        // here without a reset and is restored only when the built-in date text
                        // changes.
                        if (complicationType.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() / 2 - dateAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * .3890625f - dateAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(datePlateBitmap, canvas.getWidth() / 2 - datePlateBitmap.getWidth() / 2, canvas.getHeight() * .3890625f - datePlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            }
                            if (icon != null) {
                                icon = scaleBitmap(icon, dateIconMaxSize, true);
                                resizePaintTextSize(complicationType, dateTextMaxSize - icon.getWidth(), datePaint);
                                canvas.drawText(complicationType, dateCenterX + icon.getWidth() * .6f, dateCenterY + datePaint.getTextSize() * .36f, datePaint);
                                canvas.drawBitmap(icon, dateCenterX - datePaint.measureText(complicationType) * .6f - icon.getWidth() / 2, dateCenterY - icon.getHeight() / 2, watchBitmapPaint);
                            } else {
                                resizePaintTextSize(complicationType + " " + complicationValue, dateTextMaxSize, datePaint);
                                canvas.drawText(complicationType + " " + complicationValue, dateCenterX, dateCenterY + datePaint.getTextSize() * .36f, datePaint);
                            }
                        }
                    }
                }

                break;

            case COMPLICATION_DIGITAL:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    long timeMillis = System.currentTimeMillis();
                    digitalCalendar.setTimeInMillis(timeMillis);
                    date.setTime(timeMillis);
                    String secondsString = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));

                    // On a 400 px canvas the time is centered at x 192 with baseline 217.2, AM/PM
                    // at x 280, and the seconds at x 280 with baseline 197.5.
                    digital_time_yOffset = (float) (canvas.getHeight() * .543);
                    digital_time_xOffset = (float) (canvas.getWidth() * .48);
                    digital_amPm_yOffset = (float) (canvas.getHeight() * .543);
                    digital_amPm_xOffset = (float) (canvas.getWidth() * .70);
                    float secondsYOffset = (float) (canvas.getHeight() * .49375);
                    float secondsXOffset = (float) (canvas.getWidth() * .70);

                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        String hourString;
                        // 24-hour mode pads the hour to two digits; 12-hour mode shows hour 0 as
                        // 12 without padding, so 00:05 reads "12:05" with AM beside it.
                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            hourString = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            int hour = digitalCalendar.get(Calendar.HOUR);
                            hourString = String.valueOf(hour == 0 ? 12 : hour);
                        }
                        String timeString = hourString + ":" + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
                        canvas.drawText(timeString, digital_time_xOffset, digital_time_yOffset, digitalHourPaint);
                        // Seconds are left out in ambient and for widgets.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                            canvas.drawText(secondsString, secondsXOffset, secondsYOffset, digitalSecondsPaint);
                        }
                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), digital_amPm_xOffset, digital_amPm_yOffset, digitalAmPmPaint);
                        }
                    }
                } else {
                    digitalCenterX = canvas.getWidth() / 2;
                    digitalCenterY = canvas.getHeight() / 2;
                    // On a 400 px canvas this slot is centered at (200, 200), its text may be
                    // 185.6 px wide and its icons 40 px.
                    float textMaxSize = canvas.getHeight() * .4640625f;
                    float iconMaxSize = canvas.getHeight() * .10f;
                    String compValue = "COMPLICATION_DIGITAL_DATA";
                    String compData = sharedPrefs.getString(compValue, "");
                    // The record has the same layout as in the date slot: [0] icon flag, [1] text
                    // or type, [2] value, then value, minimum, maximum and long-text flag as the
                    // last four fields.
                    String[] compArray = compData.split("_");
                    boolean isLongText = false;
                    boolean isIcon = false;
                    String complicationType = complicationText;
                    String complicationValue = complicationSubText;
                    float rangedValueMinValue = -1, rangedValueMaxValue = -1, rangedValueValue = -1;
                    if (compArray.length >= 7) {
                        isIcon = Boolean.parseBoolean(compArray[0]);
                        isLongText = Boolean.parseBoolean(compArray[compArray.length - 1]);
                        complicationType = compArray[1];
                        complicationValue = compArray[2];
                        // The flags and numbers are read from the ends, so an underscore in a
                        // text field does not shift them.
                        rangedValueValue = Float.parseFloat(compArray[compArray.length - 4]);
                        // These fields must parse as numbers; Float.parseFloat throws
                        // NumberFormatException otherwise, and nothing in this method catches it.
                        rangedValueMinValue = Float.parseFloat(compArray[compArray.length - 3]);
                        rangedValueMaxValue = Float.parseFloat(compArray[compArray.length - 2]);
                    }
                    Bitmap icon;
                    if (isIcon == true) {
                        icon = getIcon(complication);
                    } else {
                        icon = complicationBitmap;
                    }
                    // A small image is drawn full size when the value field is "1" and at 75
                    // percent otherwise, about 53.7 or 40.3 px on a 400 px screen; ambient draws
                    // it through the gray paint.
                    if (complicationType.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        if (icon != null) {

                            float smallImageSize = screenWidth * .13428357f; //DIGITAL
                            Bitmap smallIcon;
                            if (complicationValue.equals("1")) {
                                if (Build.VERSION.SDK_INT >= 21) {
                                    smallIcon = scaleBitmap(icon, smallImageSize, true);
                                } else {
                                    smallIcon = scaleBitmap(icon, smallImageSize, true);
                                }
                            } else {
                                if (Build.VERSION.SDK_INT >= 21) {
                                    smallIcon = scaleBitmap(icon, smallImageSize * .75f, true);
                                } else {
                                    smallIcon = scaleBitmap(icon, smallImageSize * .75f, true);
                                }
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(smallIcon, digitalCenterX - smallIcon.getWidth() / 2, digitalCenterY - smallIcon.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(smallIcon, digitalCenterX - smallIcon.getWidth() / 2, digitalCenterY - smallIcon.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (complicationType.equals("TYPE-ICON") && icon != null) {
                        if (icon != null) {
                            // A lone icon is drawn at the slot's icon size and recolored by
                            // weatherBitmapPaint's text-color filter.
                            icon = scaleBitmap(icon, iconMaxSize * 1.0f, true);
                            canvas.drawBitmap(icon, digitalCenterX - icon.getWidth() / 2, digitalCenterY - icon.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (isLongText) {
                        if (complicationType.length() >= 1) {
                            ArrayList<String> complicationValueArray = setLongText(complicationType, 22);
                            complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                            if (icon != null) {
                                icon = scaleBitmap(icon, iconMaxSize * .8f, true);
                                resetTextPaint(complicationLongTextPaint, 75, 14);
                                resizePaintTextSize(complicationValueArray.get(0), textMaxSize - icon.getWidth(), complicationLongTextPaint);
                                canvas.drawText(complicationValueArray.get(0), digitalCenterX + icon.getWidth() * .6f, digitalCenterY + complicationLongTextPaint.getTextSize() * .36f, complicationLongTextPaint);
                                canvas.drawBitmap(icon, digitalCenterX - (complicationLongTextPaint.measureText(complicationValueArray.get(0)) / 2) - icon.getWidth() / 2, digitalCenterY - icon.getHeight() / 2, weatherBitmapPaint);
                            } else {
                                // This compares references; it matches because setLongText stores
                                // the same "" literal for an empty line, while filled lines are
                                // new strings.
                                if (!(complicationValueArray.get(1) == "")) {
                                    resetTextPaint(complicationLongTextPaint, 75, 14);
                                    resizePaintTextSize(complicationValueArray.get(0), textMaxSize, complicationLongTextPaint);
                                    resizePaintTextSize(complicationValueArray.get(1), textMaxSize, complicationLongTextPaint);
                                    canvas.drawText(complicationValueArray.get(0), digitalCenterX, digitalCenterY - ((complicationLongTextPaint.getTextSize() * .2f)), complicationLongTextPaint);
                                    canvas.drawText(complicationValueArray.get(1), digitalCenterX, digitalCenterY + complicationLongTextPaint.getTextSize() * .8f, complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 14);
                                    resizePaintTextSize(complicationValueArray.get(0), textMaxSize, complicationLongTextPaint);
                                    canvas.drawText(complicationValueArray.get(0), digitalCenterX, digitalCenterY + complicationLongTextPaint.getTextSize() * .35f, complicationLongTextPaint);
                                }
                            }
                        }
                    } else if (rangedValueValue != -1) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (rangedValueMinValue < 0) {
                                rangedValueMaxValue = rangedValueMaxValue + rangedValueMinValue * -1f;
                            } else {
                                rangedValueMaxValue = rangedValueMaxValue - rangedValueMinValue;
                            }
                            rangedValueValue = rangedValueValue - rangedValueMinValue;
                            // The bar length is proportional to (value - minimum) divided by the
                            // span. For example, with minimum 10, maximum 110, value 35 and
                            // textMaxSize 100, the bar is 25 pixels long.
                            float digitalWidth = (textMaxSize / rangedValueMaxValue) * rangedValueValue;

                            // In ambient only the filled part is drawn, without the track.
                            if (!drawAmbient) {
                                //BG COLOR
                                canvas.drawLine(digitalCenterX - textMaxSize / 2, digitalCenterY + (iconMaxSize * .3f), digitalCenterX + textMaxSize / 2, digitalCenterY + (iconMaxSize * .3f), compRangedValue1Paint);
                            }
                            canvas.drawLine(digitalCenterX - textMaxSize / 2, digitalCenterY + (iconMaxSize * .3f), (digitalCenterX - textMaxSize / 2) + (digitalWidth), digitalCenterY + (iconMaxSize * .3f), compRangedValue2Paint);
                        }
                        if (isIcon == true) {
                            icon = getIcon(complication);
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, iconMaxSize * .7f, true);
                            resetTextPaint(complicationTextPaint, 75, 14);
                            resizePaintTextSize(complicationType, textMaxSize - icon.getWidth(), complicationTextPaint);
                            canvas.drawText(complicationType, digitalCenterX + icon.getWidth() * .55f, digitalCenterY + complicationTextPaint.getTextSize() * .07f, complicationTextPaint);
                            canvas.drawBitmap(icon, digitalCenterX - (complicationTextPaint.measureText(complicationType) * .55f) - icon.getWidth() / 2, digitalCenterY - icon.getHeight() * .8f, weatherBitmapPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 14);
                            resizePaintTextSize(complicationType + " " + complicationValue, textMaxSize, complicationTextPaint);
                            canvas.drawText(complicationType + " " + complicationValue, digitalCenterX, digitalCenterY + complicationTextPaint.getTextSize() * .07f, complicationTextPaint);
                        }
                    } else {
                        if (complicationType.length() >= 1) {
                            if (icon != null) {
                                icon = scaleBitmap(icon, iconMaxSize, true);
                                resizePaintTextSize(complicationType, textMaxSize - icon.getWidth(), digitalHourPaint);
                                canvas.drawText(complicationType, digitalCenterX + icon.getWidth() * .6f, digitalCenterY + digitalHourPaint.getTextSize() * .36f, digitalHourPaint);
                                canvas.drawBitmap(icon, digitalCenterX - digitalHourPaint.measureText(complicationType) / 2 - icon.getWidth() / 2, digitalCenterY - icon.getHeight() / 2, watchBitmapPaint);
                            } else {
                                resizePaintTextSize(complicationType + " " + complicationValue, textMaxSize, digitalHourPaint);
                                canvas.drawText(complicationType + " " + complicationValue, digitalCenterX, digitalCenterY + digitalHourPaint.getTextSize() * .36f, digitalHourPaint);
                            }
                        }
                    }
                }

                break;

            case COMPLICATION_WATCH:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    // The shared plate appears when either battery is shown.
                    if (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        if (drawAmbient) {
                            canvas.drawBitmap(batteryAmbientPlateBitmap, canvas.getWidth() / 2 - batteryAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * .6015625f - batteryAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(batteryPlateBitmap, canvas.getWidth() / 2 - batteryPlateBitmap.getWidth() / 2, canvas.getHeight() * .6015625f - batteryPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                        }
                    }
                    // The watch battery sits on the left and the phone battery on the right at
                    // mirrored positions: .3228125 and .4253125 of the width against .6771875 and
                    // .5746875, which are 1 minus each. The text y uses the width, which equals
                    // the height on this square canvas. batteryText_xOffset is shared, so the
                    // phone block overwrites it.
                    if (sharedPrefs.getBoolean("isWatchSwitch", false)) {
                        watchBatteryIcon_yOffset = (float) (canvas.getHeight() * .6);
                        watchBatteryText_yOffset = (float) (canvas.getWidth() * .625);
                        batteryIcon_xOffset = (float) (canvas.getWidth() * .3228125);
                        batteryText_xOffset = (float) (canvas.getWidth() * .4253125);
                        // The battery texts are stored strings, "100%" when absent.
                        String watchText = sharedPrefs.getString("watchBattery", "100%");
                        canvas.drawText(watchText, batteryText_xOffset, watchBatteryText_yOffset, watchBatteryTextPaint);
                        canvas.drawBitmap(watchIconBitmap, batteryIcon_xOffset - watchIconBitmap.getWidth() / 2, watchBatteryIcon_yOffset - watchIconBitmap.getHeight() / 2, watchBitmapPaint);
                    }
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        phoneBatteryIcon_yOffset = (float) (canvas.getHeight() * .6);
                        phoneBatteryText_yOffset = (float) (canvas.getWidth() * .625);
                        batteryIcon_xOffset = (float) (canvas.getWidth() * .6771875);
                        batteryText_xOffset = (float) (canvas.getWidth() * .5746875);
                        String phoneText = sharedPrefs.getString("phoneBattery", "100%");
                        canvas.drawText(phoneText, batteryText_xOffset, phoneBatteryText_yOffset, phoneBatteryTextPaint);
                        canvas.drawBitmap(phoneIconBitmap, batteryIcon_xOffset - phoneIconBitmap.getWidth() / 2, phoneBatteryIcon_yOffset - phoneIconBitmap.getHeight() / 2, phoneBitmapPaint);
                    }
                } else {
                    // The third-party watch slot handles only long and short text; it parses no
                    // ranged values or image types.
                    watchCenterX = canvas.getWidth() / 2;
                    watchCenterY = canvas.getHeight() * .6f;
                    // On a 400 px canvas this slot is centered at (200, 240), its text may be
                    // 161.9 px wide and its icons 20.6 px.
                    float textMaxSize = canvas.getHeight() * .4046875f;
                    float iconMaxSize = canvas.getHeight() * .0515625f;
                    String compValue = "COMPLICATION_WATCH_DATA";
                    String compData = sharedPrefs.getString(compValue, "");
                    String[] compArray = compData.split("_");
                    boolean isLongText = false;
                    boolean isIcon = false;
                    String complicationType = complicationText;
                    String complicationValue = complicationSubText;

                    if (compArray.length >= 7) {
                        isIcon = Boolean.parseBoolean(compArray[0]);
                        isLongText = Boolean.parseBoolean(compArray[compArray.length - 1]);
                        complicationType = compArray[1];
                        complicationValue = compArray[2];
                    }

                    Bitmap icon;
                    if (isIcon == true) {
                        icon = getIcon(complication);
                    } else {
                        icon = complicationBitmap;
                    }

                    if (isLongText) {
                        if (drawAmbient) {
                            canvas.drawBitmap(batteryAmbientPlateBitmap, canvas.getWidth() / 2 - batteryAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * .6015625f - batteryAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(batteryPlateBitmap, canvas.getWidth() / 2 - batteryPlateBitmap.getWidth() / 2, canvas.getHeight() * .6015625f - batteryPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, iconMaxSize, true);
                            String text1;
                            if (complicationType.length() > 20) {
                                text1 = complicationType.substring(0, 18) + "...";
                            } else {
                                text1 = complicationType.substring(0, complicationType.length());
                            }
                            resetTextPaint(complicationTextPaint, 75, 14);
                            resizePaintTextSize(text1, textMaxSize - icon.getWidth(), complicationTextPaint);
                            canvas.drawText(text1, watchCenterX + icon.getWidth() * .6f, watchCenterY + complicationTextPaint.getTextSize() * .36f, complicationTextPaint);
                            canvas.drawBitmap(icon, watchCenterX - (complicationTextPaint.measureText(text1) * .55f) - icon.getWidth() / 2, watchCenterY - icon.getHeight() / 2, watchBitmapPaint);
                        } else {
                            String text1;
                            if (complicationType.length() > 22) {
                                text1 = complicationType.substring(0, 20) + "...";
                            } else {
                                text1 = complicationType.substring(0, complicationType.length());
                            }
                            resetTextPaint(complicationTextPaint, 75, 14);
                            resizePaintTextSize(text1, textMaxSize, complicationTextPaint);
                            canvas.drawText(text1, watchCenterX, watchCenterY + complicationTextPaint.getTextSize() * .36f, complicationTextPaint);
                        }
                    } else {
                        if (complicationType.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(batteryAmbientPlateBitmap, canvas.getWidth() / 2 - batteryAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * .6015625f - batteryAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(batteryPlateBitmap, canvas.getWidth() / 2 - batteryPlateBitmap.getWidth() / 2, canvas.getHeight() * .6015625f - batteryPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            }
                            if (icon != null) {
                                icon = scaleBitmap(icon, iconMaxSize, true);
                                // Short text shrinks phoneBatteryTextPaint without a reset, and
                                // only setPaintTextSizes restores it, so the built-in phone text
                                // can stay smaller afterwards.
                                resizePaintTextSize(complicationType, textMaxSize - icon.getWidth(), phoneBatteryTextPaint);
                                canvas.drawText(complicationType, watchCenterX + icon.getWidth() * .6f, watchCenterY + phoneBatteryTextPaint.getTextSize() * .36f, phoneBatteryTextPaint);
                                canvas.drawBitmap(icon, watchCenterX - phoneBatteryTextPaint.measureText(complicationType) * .6f - icon.getWidth() / 2, watchCenterY - icon.getHeight() / 2, watchBitmapPaint);
                            } else {
                                resizePaintTextSize(complicationType + " " + complicationValue, textMaxSize, phoneBatteryTextPaint);
                                canvas.drawText(complicationType + " " + complicationValue, watchCenterX, watchCenterY + phoneBatteryTextPaint.getTextSize() * .36f, phoneBatteryTextPaint);
                            }
                        }
                    }
                }

                break;
            case COMPLICATION_WEATHER:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
                    if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        // Needs weatherIconBitmap from setWeather. On a 400 px canvas the icon is
                        // centered at (175, 122) and the text is centered at x 232 with baseline
                        // 134.
                        mYOffset_weatherIcon = (float) (canvas.getHeight() * .305) - weatherIconBitmap.getHeight() / 2;
                        mYOffset_weatherText = (float) (canvas.getHeight() * .335);
                        mXOffset_weatherIcon = (float) (canvas.getWidth() * .4375) - weatherIconBitmap.getWidth() / 2;
                        mXOffset_weatherText = (float) (canvas.getWidth() * .58);
                        canvas.drawText(currentTemp, mXOffset_weatherText, mYOffset_weatherText, weatherTextPaint);
                        canvas.drawBitmap(weatherIconBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
                    }
                } else {

                    weatherCenterX = canvas.getWidth() / 2;
                    weatherCenterY = canvas.getHeight() * .30625f;
                    // Same record layout and branch order as the digital slot; on a 400 px canvas
                    // it is centered at (200, 122.5) with text up to 96.9 px and icons of 24 px,
                    // and long text wraps at 14 characters.
                    float textMaxSize = canvas.getHeight() * .2421875f;
                    float iconMaxSize = canvas.getHeight() * .06f;
                    String compValue = "COMPLICATION_WEATHER_DATA";
                    String compData = sharedPrefs.getString(compValue, "");
                    String[] compArray = compData.split("_");
                    boolean isLongText = false;
                    boolean isIcon = false;
                    String complicationType = complicationText;
                    String complicationValue = complicationSubText;
                    float rangedValueMinValue = -1, rangedValueMaxValue = -1, rangedValueValue = -1;
                    if (compArray.length >= 7) {
                        isIcon = Boolean.parseBoolean(compArray[0]);
                        isLongText = Boolean.parseBoolean(compArray[compArray.length - 1]);
                        complicationType = compArray[1];
                        complicationValue = compArray[2];
                        rangedValueValue = Float.parseFloat(compArray[compArray.length - 4]);
                        rangedValueMinValue = Float.parseFloat(compArray[compArray.length - 3]);
                        rangedValueMaxValue = Float.parseFloat(compArray[compArray.length - 2]);
                    }
                    Bitmap icon;
                    if (isIcon == true) {
                        icon = getIcon(complication);
                    } else {
                        icon = complicationBitmap;
                    }
                    if (complicationType.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        if (icon != null) {

                            // About 32.4 px on a 400 px screen at full size, or 24.3 px at 75
                            // percent.
                            float smallImageSize = screenWidth * .08102026f;
                            Bitmap smallIcon;
                            if (complicationValue.equals("1")) {
                                if (Build.VERSION.SDK_INT >= 21) {
                                    smallIcon = scaleBitmap(icon, smallImageSize, true);
                                } else {
                                    smallIcon = scaleBitmap(icon, smallImageSize, true);
                                }
                            } else {
                                if (Build.VERSION.SDK_INT >= 21) {
                                    smallIcon = scaleBitmap(icon, smallImageSize * .75f, true);
                                } else {
                                    smallIcon = scaleBitmap(icon, smallImageSize * .75f, true);
                                }
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(smallIcon, weatherCenterX - smallIcon.getWidth() / 2, weatherCenterY - smallIcon.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(smallIcon, weatherCenterX - smallIcon.getWidth() / 2, weatherCenterY - smallIcon.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (complicationType.equals("TYPE-ICON") && icon != null) {

                        if (icon != null) {
                            icon = scaleBitmap(icon, iconMaxSize * 1.5f, true);
                            canvas.drawBitmap(icon, weatherCenterX - icon.getWidth() / 2, weatherCenterY - icon.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (isLongText) {
                        if (complicationType.length() >= 1) {
                            ArrayList<String> complicationValueArray = setLongText(complicationType, 14);
                            complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                            if (icon != null) {
                                icon = scaleBitmap(icon, iconMaxSize * .8f, true);
                                resetTextPaint(complicationLongTextPaint, 75, 14);
                                resizePaintTextSize(complicationValueArray.get(0), textMaxSize - icon.getWidth(), complicationLongTextPaint);
                                canvas.drawText(complicationValueArray.get(0), weatherCenterX + icon.getWidth() * .6f, weatherCenterY + complicationLongTextPaint.getTextSize() * .36f, complicationLongTextPaint);
                                canvas.drawBitmap(icon, weatherCenterX - (complicationLongTextPaint.measureText(complicationValueArray.get(0)) / 2) - icon.getWidth() / 2, weatherCenterY - icon.getHeight() / 2, weatherBitmapPaint);
                            } else {
                                if (!(complicationValueArray.get(1) == "")) {
                                    resetTextPaint(complicationLongTextPaint, 75, 14);
                                    resizePaintTextSize(complicationValueArray.get(0), textMaxSize, complicationLongTextPaint);
                                    resizePaintTextSize(complicationValueArray.get(1), textMaxSize, complicationLongTextPaint);
                                    canvas.drawText(complicationValueArray.get(0), weatherCenterX, weatherCenterY - ((complicationLongTextPaint.getTextSize() * .1f)), complicationLongTextPaint);
                                    canvas.drawText(complicationValueArray.get(1), weatherCenterX, weatherCenterY + complicationLongTextPaint.getTextSize() * .70f, complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 14);
                                    resizePaintTextSize(complicationValueArray.get(0), textMaxSize, complicationLongTextPaint);
                                    canvas.drawText(complicationValueArray.get(0), weatherCenterX, weatherCenterY + complicationLongTextPaint.getTextSize() * .35f, complicationLongTextPaint);
                                }
                            }
                        }
                    } else if (rangedValueValue != -1) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (rangedValueMinValue < 0) {
                                rangedValueMaxValue = rangedValueMaxValue + rangedValueMinValue * -1f;
                            } else {
                                rangedValueMaxValue = rangedValueMaxValue - rangedValueMinValue;
                            }
                            rangedValueValue = rangedValueValue - rangedValueMinValue;
                            // The bar sits 0.4 icon sizes below the slot center.
                            float weatherWidth = (textMaxSize / rangedValueMaxValue) * rangedValueValue;

                            if (!drawAmbient) {
                                //BG COLOR
                                canvas.drawLine(weatherCenterX - textMaxSize / 2, weatherCenterY + (iconMaxSize * .4f), weatherCenterX + textMaxSize / 2, weatherCenterY + (iconMaxSize * .4f), compRangedValue1Paint);
                            }
                            canvas.drawLine(weatherCenterX - textMaxSize / 2, weatherCenterY + (iconMaxSize * .4f), (weatherCenterX - textMaxSize / 2) + (weatherWidth), weatherCenterY + (iconMaxSize * .4f), compRangedValue2Paint);
                        }
                        if (isIcon == true) {
                            icon = getIcon(complication);
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, iconMaxSize * .7f, true);
                            resetTextPaint(complicationTextPaint, 75, 14);
                            resizePaintTextSize(complicationType, textMaxSize - icon.getWidth(), complicationTextPaint);
                            canvas.drawText(complicationType, weatherCenterX + icon.getWidth() * .55f, weatherCenterY + complicationTextPaint.getTextSize() * .07f, complicationTextPaint);
                            canvas.drawBitmap(icon, weatherCenterX - (complicationTextPaint.measureText(complicationType) * .55f) - icon.getWidth() / 2, weatherCenterY - icon.getHeight() * .8f, weatherBitmapPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 14);
                            resizePaintTextSize(complicationType + " " + complicationValue, textMaxSize, complicationTextPaint);
                            canvas.drawText(complicationType + " " + complicationValue, weatherCenterX, weatherCenterY + complicationTextPaint.getTextSize() * .07f, complicationTextPaint);
                        }
                    } else {
                        if (complicationType.length() >= 1) {
                            if (icon != null) {
                                icon = scaleBitmap(icon, iconMaxSize, true);
                                // weatherTextPaint is shrunk here without a reset, so the built-in
                                // temperature text keeps the smaller size until setPaintTextSizes
                                // runs again.
                                resizePaintTextSize(complicationType, textMaxSize - icon.getWidth(), weatherTextPaint);
                                canvas.drawText(complicationType, weatherCenterX + icon.getWidth() * .6f, weatherCenterY + weatherTextPaint.getTextSize() * .36f, weatherTextPaint);
                                canvas.drawBitmap(icon, weatherCenterX - weatherTextPaint.measureText(complicationType) * .6f - icon.getWidth() / 2, weatherCenterY - icon.getHeight() / 2, watchBitmapPaint);
                            } else {
                                resizePaintTextSize(complicationType + " " + complicationValue, textMaxSize, weatherTextPaint);
                                canvas.drawText(complicationType + " " + complicationValue, weatherCenterX, weatherCenterY + weatherTextPaint.getTextSize() * .36f, weatherTextPaint);
                            }
                        }
                    }
                }

                break;
            case COMPLICATION_STEP:
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    // If the step counter switch is on.
                    if (sharedPrefs.getBoolean("isStepSwitch", false)) {
                        // Offset values for drawing step counter text with step counter icon
                        mYOffset_weatherIcon = (float) (canvas.getHeight() * .69) - stepCounterBitmap.getHeight() / 2;
                        // Reuses the weather offset fields. On a 400 px canvas the icon is
                        // centered at (156, 276) and the count is centered at x 210 with baseline
                        // 287.2.
                        mYOffset_weatherText = (float) (canvas.getHeight() * .718);
                        mXOffset_weatherIcon = (float) (canvas.getWidth() * .39) - stepCounterBitmap.getWidth() / 2;
                        mXOffset_weatherText = (float) (canvas.getWidth() * .525);
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        // Formatted with the default locale's grouping, so 12345 shows as "12,345"
                        // in an English locale.
                        String displayTotalSteps = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                        float stepScreenWidth = canvas.getHeight() * .2546875f;
                        float stepMaxWidth = stepScreenWidth - stepCounterBitmap.getWidth();
                        // Fits the count within .2546875 of the height minus the icon width, about
                        // 101.9 px less the icon on a 400 px canvas, and only when the text
                        // changed. The icon is drawn with stepTextPaint, so it takes that paint's
                        // text-color filter.
                        if (!displayTotalSteps.equals(tempSteps)) {
                            resetTextPaint(stepTextPaint, 70, 16);
                            resizePaintTextSize(displayTotalSteps, stepMaxWidth, stepTextPaint);
                            tempSteps = displayTotalSteps;
                        }
                        // Draw method for drawing text.
                        canvas.drawText(displayTotalSteps, mXOffset_weatherText, mYOffset_weatherText, stepTextPaint);
                        // Draw method for drawing step counter icon.
                        canvas.drawBitmap(stepCounterBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, stepTextPaint);
                    }
                } else {
                    // Same decoding and branches as the weather slot; on a 400 px canvas it is
                    // centered at (200, 275), with text up to 101.9 px and icons of 20.6 px.
                    stepCenterX = canvas.getWidth() / 2;
                    stepCenterY = canvas.getHeight() * .6875f;
                    float textMaxSize = canvas.getHeight() * .2546875f;
                    float iconMaxSize = canvas.getHeight() * .0515625f;
                    String compValue = "COMPLICATION_STEP_DATA";
                    String compData = sharedPrefs.getString(compValue, "");
                    String[] compArray = compData.split("_");
                    boolean isLongText = false;
                    boolean isIcon = false;
                    String complicationType = complicationText;
                    String complicationValue = complicationSubText;
                    float rangedValueMinValue = -1, rangedValueMaxValue = -1, rangedValueValue = -1;
                    if (compArray.length >= 7) {
                        isIcon = Boolean.parseBoolean(compArray[0]);
                        isLongText = Boolean.parseBoolean(compArray[compArray.length - 1]);
                        complicationType = compArray[1];
                        complicationValue = compArray[2];
                        rangedValueValue = Float.parseFloat(compArray[compArray.length - 4]);
                        rangedValueMinValue = Float.parseFloat(compArray[compArray.length - 3]);
                        rangedValueMaxValue = Float.parseFloat(compArray[compArray.length - 2]);
                    }
                    Bitmap icon;
                    if (isIcon == true) {
                        icon = getIcon(complication);
                    } else {
                        icon = complicationBitmap;
                    }

                    if (complicationType.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        if (icon != null) {

                            // About 45 px on a 400 px screen at full size, or 33.8 px at 75
                            // percent.
                            float smallImageSize = screenWidth * .11252813f;
                            Bitmap smallIcon;
                            if (complicationValue.equals("1")) {
                                if (Build.VERSION.SDK_INT >= 21) {
                                    smallIcon = scaleBitmap(icon, smallImageSize, true);
                                } else {
                                    smallIcon = scaleBitmap(icon, smallImageSize, true);
                                }
                            } else {
                                if (Build.VERSION.SDK_INT >= 21) {
                                    smallIcon = scaleBitmap(icon, smallImageSize * .75f, true);
                                } else {
                                    smallIcon = scaleBitmap(icon, smallImageSize * .75f, true);
                                }
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(smallIcon, stepCenterX - smallIcon.getWidth() / 2, stepCenterY - smallIcon.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(smallIcon, stepCenterX - smallIcon.getWidth() / 2, stepCenterY - smallIcon.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (complicationType.equals("TYPE-ICON") && icon != null) {
                        if (icon != null) {

                            icon = scaleBitmap(icon, iconMaxSize * 1.5f, true);
                            canvas.drawBitmap(icon, stepCenterX - icon.getWidth() / 2, stepCenterY - icon.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (isLongText) {
                        if (complicationType.length() >= 1) {
                            ArrayList<String> complicationValueArray = setLongText(complicationType, 14);
                            complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

                            if (icon != null) {
                                icon = scaleBitmap(icon, iconMaxSize * .8f, true);
                                resetTextPaint(complicationLongTextPaint, 75, 14);
                                resizePaintTextSize(complicationValueArray.get(0), textMaxSize - icon.getWidth(), complicationLongTextPaint);
                                canvas.drawText(complicationValueArray.get(0), stepCenterX + icon.getWidth() * .6f, stepCenterY + complicationLongTextPaint.getTextSize() * .36f, complicationLongTextPaint);
                                canvas.drawBitmap(icon, stepCenterX - (complicationLongTextPaint.measureText(complicationValueArray.get(0)) / 2) - icon.getWidth() / 2, stepCenterY - icon.getHeight() / 2, weatherBitmapPaint);
                            } else {
                                if (!(complicationValueArray.get(1) == "")) {
                                    resetTextPaint(complicationLongTextPaint, 75, 14);
                                    resizePaintTextSize(complicationValueArray.get(0), textMaxSize, complicationLongTextPaint);
                                    resizePaintTextSize(complicationValueArray.get(1), textMaxSize, complicationLongTextPaint);
                                    canvas.drawText(complicationValueArray.get(0), stepCenterX, stepCenterY - ((complicationLongTextPaint.getTextSize() * .1f)), complicationLongTextPaint);
                                    canvas.drawText(complicationValueArray.get(1), stepCenterX, stepCenterY + complicationLongTextPaint.getTextSize() * .70f, complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 75, 14);
                                    resizePaintTextSize(complicationValueArray.get(0), textMaxSize, complicationLongTextPaint);
                                    canvas.drawText(complicationValueArray.get(0), stepCenterX, stepCenterY + complicationLongTextPaint.getTextSize() * .35f, complicationLongTextPaint);
                                }
                            }
                        }
                    } else if (rangedValueValue != -1) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (rangedValueMinValue < 0) {
                                rangedValueMaxValue = rangedValueMaxValue + rangedValueMinValue * -1f;
                            } else {
                                rangedValueMaxValue = rangedValueMaxValue - rangedValueMinValue;
                            }
                            rangedValueValue = rangedValueValue - rangedValueMinValue;
                            float stepWidth = (textMaxSize / rangedValueMaxValue) * rangedValueValue;

                            if (!drawAmbient) {
                                //BG COLOR
                                canvas.drawLine(stepCenterX - textMaxSize / 2, stepCenterY - (iconMaxSize * .33f), stepCenterX + textMaxSize / 2, stepCenterY - (iconMaxSize * .33f), compRangedValue1Paint);
                            }
                            // Here the bar sits above the center and the text below it, the
                            // reverse of the other slots.
                            canvas.drawLine(stepCenterX - textMaxSize / 2, stepCenterY - (iconMaxSize * .33f), (stepCenterX - textMaxSize / 2) + (stepWidth), stepCenterY - (iconMaxSize * .33f), compRangedValue2Paint);
                        }
                        if (isIcon == true) {
                            icon = getIcon(complication);
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, iconMaxSize * .7f, true);
                            resetTextPaint(complicationTextPaint, 75, 14);
                            resizePaintTextSize(complicationType, textMaxSize - icon.getWidth(), complicationTextPaint);
                            canvas.drawText(complicationType, stepCenterX + icon.getWidth() * .55f, stepCenterY + complicationTextPaint.getTextSize() * .8f, complicationTextPaint);
                            canvas.drawBitmap(icon, stepCenterX - (complicationTextPaint.measureText(complicationType) * .55f) - icon.getWidth() / 2, stepCenterY - (icon.getHeight() * .06f), weatherBitmapPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 75, 14);
                            resizePaintTextSize(complicationType + " " + complicationValue, textMaxSize, complicationTextPaint);
                            canvas.drawText(complicationType + " " + complicationValue, stepCenterX, stepCenterY + complicationTextPaint.getTextSize() * .7f, complicationTextPaint);
                        }
                    } else {
                        if (complicationType.length() >= 1) {
                            if (icon != null) {
                                icon = scaleBitmap(icon, iconMaxSize, true);
                                resizePaintTextSize(complicationType, textMaxSize - icon.getWidth(), stepTextPaint);
                                canvas.drawText(complicationType, stepCenterX + icon.getWidth() * .6f, stepCenterY + stepTextPaint.getTextSize() * .36f, stepTextPaint);
                                canvas.drawBitmap(icon, stepCenterX - stepTextPaint.measureText(complicationType) * .6f - icon.getWidth() / 2, stepCenterY - icon.getHeight() / 2, watchBitmapPaint);
                            } else {

                                resizePaintTextSize(complicationType + " " + complicationValue, textMaxSize, stepTextPaint);
                                canvas.drawText(complicationType + " " + complicationValue, stepCenterX, stepCenterY + stepTextPaint.getTextSize() * .36f, stepTextPaint);
                            }
                        }
                    }
                }
        }
    }

    /**
     * originalTextSize is not read; the size is newTextSize scaled from a 300 px design width, so
     * 14 on a 450 px screen gives 21 px.
     */
    private synchronized void resetTextPaint(Paint textPaint, int originalTextSize, int newTextSize) {
        float newTextSizeZoom = newTextSize * (screenWidth / 300f);
        textPaint.setTextSize(newTextSizeZoom);
    }

    /**
     * Fills up to three lines greedily from space-separated words. Each line takes the first
     * remaining word whatever its length, then adds following words while the current length plus
     * the word's length stays within the limit; the joining space is not counted, so a line can
     * exceed the limit by one. Once a word does not fit the line is closed, even if a later,
     * shorter word would fit. Words left after three lines are dropped.
     */
    private ArrayList<String> setLongText(String complicationValue, int maxWidthPerLine) {
        ArrayList<String> complicationValueArray = new ArrayList<String>(Arrays.asList(complicationValue.split(" ")));
        ArrayList<String> lines = new ArrayList<>();
        if (complicationValue.length() >= 1) {
            // Example with limit 14: "Partly cloudy with rain later" gives "Partly cloudy", then
            // "with rain later" at 15 characters, then "". Non-empty input always yields three
            // entries, and empty input an empty list.
            for (int maxLine = 0; maxLine < 3; maxLine++) {
                StringBuilder line = new StringBuilder();
                ArrayList<Integer> wordsToRemove = new ArrayList<>();
                if (complicationValueArray.size() >= 1) {
                    boolean isLineFull = false;
                    for (int wordIndex = 0; wordIndex < complicationValueArray.size(); wordIndex++) {
                        if (line.length() == 0) {
                            line.append(complicationValueArray.get(wordIndex));
                            wordsToRemove.add(wordIndex);
                        } else if (line.length() + complicationValueArray.get(wordIndex).length() <= maxWidthPerLine && !isLineFull) {
                            line.append(" ");
                            line.append(complicationValueArray.get(wordIndex));
                            wordsToRemove.add(wordIndex);
                        } else {
                            isLineFull = true;
                        }
                    }
                    //REMOVES VALUES FROM LIST THAT WERE JOINED TO LINE
                    if (wordsToRemove.size() >= 1) {
                        // Removing from the highest index down keeps the lower indices valid while
                        // removing.
                        Collections.reverse(wordsToRemove);
                        for (Integer integer : wordsToRemove) {
                            complicationValueArray.remove(((int) integer));
                        }
                    }
                }
                if (line.length() >= 1) {
                    lines.add(line.toString());
                } else {
                    lines.add("");
                }
            }
        }
        return lines;
    }

    /**
     * Advances the long text refresh counter, going back to 0 after 4.
     */
    private int updateLongTextRefresh(int refresh) {
        // Values of 4 or more return 0; lower values, negative ones included, step up by one.
        if (refresh <= 3) {
            return refresh + 1;
        } else {
            return 0;
        }
    }

    /**
     * Hides the non-digital slots only in ambient with "isDrawCompsSwitch" off.
     */
    private boolean drawComps() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (!sharedPrefs.getBoolean("isDrawCompsSwitch", true)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Draws the four remaining slots in a fixed order, so later ones cover earlier ones where they
     * overlap.
     */
    private void drawDigital(Canvas canvas, long time) {
        drawComplications(COMPLICATION_DATE, null, null, null, canvas);
        drawComplications(COMPLICATION_WATCH, null, null, null, canvas);
        drawComplications(COMPLICATION_WEATHER, null, null, null, canvas);
        drawComplications(COMPLICATION_STEP, null, null, null, canvas);
    }

    /**
     * Reads the current time into analogCalendar; the mTime argument is not read. Angles are
     * degrees clockwise from 12: hour × 30 + minute × 0.5 truncated to an integer, minute × 6, and
     * second × 6, with the smooth switch adding milliseconds. Example: 3:41:15.5 gives hour 110
     * (110.5 truncated), minute 246, and second 90, or 93 when smooth.
     */
    private void drawAnalog(Canvas canvas, Time mTime) {
        long time = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(time);
        float second = 0;
        float seconds = analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000.0f;
        if (!sharedPrefs.getBoolean("isSmoothSwitch", false)) {
            second = analogCalendar.get(Calendar.SECOND);
        } else {
            second = seconds;
        }
        second = second * 6f;
        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int hoursInt = analogCalendar.get(Calendar.HOUR);
            int minutesInt = analogCalendar.get(Calendar.MINUTE);
            hoursInt = (int) ((hoursInt * 30) + (minutesInt * 0.5f));
            minutesInt = minutesInt * 6;
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, hoursInt, minutesInt);
                } else {
                    analogNonAmbient(canvas, hoursInt, minutesInt, second);
                }
            } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, hoursInt, minutesInt);
                } else {
                    analogNonAmbient(canvas, hoursInt, minutesInt, second);
                }
            } else {
                analogNonAmbient(canvas, hoursInt, minutesInt, second);
            }
        }
    }

    /**
     * setRotate turns around the bottom centre of the bitmap, and postTranslate then moves that
     * point onto the face centre, so hand art must have its pivot at the middle of its bottom
     * edge. The ambient bitmaps are placed using the regular hands' sizes, so both must match.
     */
    private void analogAmbient(Canvas canvas, int hoursInt, int minutesInt) {
        handHourMatrix.reset();
        handHourMatrix.setRotate(hoursInt, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 1);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 1);
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minutesInt, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 1);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 1);
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);
    }

    /**
     * For each hand: the shadow, moved by its shadow offset, then the hand, then its color layer
     * through that hand's tint paint on the same matrix. The second hand is skipped in ambient and
     * for widgets.
     */
    private void analogNonAmbient(Canvas canvas, int hoursInt, int minutesInt, float secondsFloat) {
        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(hoursInt, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 1);
        handHourMatrix.setRotate(hoursInt, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 1);
        handHourMatrixShadow.postTranslate(mCenterX - hourHandShadowBitmap.getWidth() / 2 + hourShadowX, mCenterY - hourHandShadowBitmap.getHeight() * 1 + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 1);
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);

        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(minutesInt, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 1);
        handMinuteMatrix.setRotate(minutesInt, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 1);
        handMinuteMatrixShadow.postTranslate(mCenterX - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX, mCenterY - minuteHandShadowBitmap.getHeight() * 1 + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 1);
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            handSecondMatrixShadow.setRotate(secondsFloat, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 1);
            handSecondMatrix.setRotate(secondsFloat, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 1);
            // The second-hand matrices mix the shadow's width and the hand's height, so both
            // second-hand bitmaps must share one size.
            handSecondMatrixShadow.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2 + secondShadowX, mCenterY - secondHandBitmap.getHeight() * 1 + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2, mCenterY - secondHandBitmap.getHeight() * 1);
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandColorBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }
    }

    /**
     * In ambient the numbers appear only outside outline mode; in every case "isNumbersSwitch" can
     * hide them.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                    canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
            }
        }
    }

    public void setNumbers() {
    }

    /**
     * Marks the face ready on both paths. Widgets never register the time receiver.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }
            // Rebuild the date formats in case they changed while we weren't visible.
            initFormats();
        } else {
            if (!isWidget) {
                unregisterReceiver();
            }
        }
        isWatchfaceReady = true;
    }

    private boolean isReceiverRegistered = false;

    /**
     * The flag prevents registering twice and, in unregisterReceiver, prevents unregistering a
     * receiver that is not registered, which Android rejects with IllegalArgumentException.
     */
    public void registerReceiver() {
        if (isReceiverRegistered) {
            return;
        }
        isReceiverRegistered = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(digitalTimeReceiver, filter);
    }

    public void unregisterReceiver() {
        if (!isReceiverRegistered) {
            return;
        }
        isReceiverRegistered = false;
        context.unregisterReceiver(digitalTimeReceiver);
    }

    /**
     * Uses the default locale at call time, so calling it again picks up locale changes; both
     * formats use digitalCalendar's zone.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE MMM, d", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    /**
     * Keeps the previous dateString1 when the formatter's first entry is null; the "dateFormat"
     * preference defaults to 2.
     */
    public void setDateStrings() {
        DateFormatter dateFormatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 2), isAbrev);
        String[] dateStringValues = dateFormatter.getDateStringArray();
        if (dateStringValues[0] != null) {
            dateString1 = dateStringValues[0];
        }
    }


    /**
     * The connection callbacks only log, apart from clearing stepsRequested on connect.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    private String dateString1, dateString2;

    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }


    /**
     * Sets the temperature in the users preference.
     */
    public void setTemp() {
        // Chooses Celsius unless "isCelciusRadio" is false and stores the text under "temp" with
        // commit, which writes synchronously. Example: 20 gives "20°".
        if (sharedPrefs.getBoolean("isCelciusRadio", true) == true) {
            currentTemp = tempInCelcius + "°";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    public void setWeather() {
        // drawClock is false while the weather icon is replaced. The stored "currentTemp" is taken
        // as Fahrenheit, 0 when missing, and the Celsius value is converted from it; the icon is
        // scaled by scale, so this must run after setImageScale.
        drawClock = false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        weatherIconBitmap = scaleImage(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), screenWidth, false);
        drawClock = true;
    }


    /**
     * Needs mHandler, which exists only after non-widget setup.
     */
    public void updateSeconds() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 30));
        }
    }

    public void setTimeZones() {
        // "default" means the device zone. TimeZone.getTimeZone returns GMT for an unknown ID, so
        // a bad stored ID shows GMT rather than failing.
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
     * Runs on system time or zone changes; only the calendars set to follow the device zone are
     * updated, so explicitly chosen zones stay.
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
            // A zone extra resets the Time object to that zone before setToNow.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            initFormats();
        }
    };

    /**
     * Removes any pending pass; the loop stays stopped until start is called.
     */
    public void endWatchRefresh() {

        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }


    public boolean isWidget() {
        return isWidget;
    }

    /**
     * Only changes the flag; paints and frames set up under the previous value stay until setup
     * runs again.
     */
    public void setWidget(boolean widget) {
        isWidget = widget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }

    /**
     * Null entries are skipped; a recycled bitmap must not be drawn again.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null)
            bitmap.recycle();
    }

    /**
     * Recycles all bitmap to clear memory
     */
    public void recycleAllBitmaps() {
        // Frees the layers, icons and frame; palletBitmap, canvasMaskBitmap,
        // backgroundAmbientBitmap and widgetBitmap are not freed here. Setup has to run again
        // before the next onDraw, as resetEverything and the out-of-memory path of
        // setLiveWallpaper do.
        Log.d(TAG, "recycleAllBitmaps()");
        recycleBitmap(backgroundBitmap);
        recycleBitmap(background2Bitmap);
        recycleBitmap(background2AnimateBitmap);
        recycleBitmap(backgroundCentreBitmap);
        recycleBitmap(chromeBitmap);
        recycleBitmap(chromeColorBitmap);
        recycleBitmap(ticksBitmap);
        recycleBitmap(numbersBitmap);
        recycleBitmap(numbersSmallBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(hourHandColorBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(minuteHandColorBitmap);
        recycleBitmap(minuteHandAmbientBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(secondHandColorBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(datePlateBitmap);
        recycleBitmap(dateAmbientPlateBitmap);
        recycleBitmap(batteryPlateBitmap);
        recycleBitmap(batteryAmbientPlateBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    /**
     * Returns the smaller of the two values.
     */
    private int smaller(int one, int two) {
        // On a tie the first argument is returned.
        if (one > two) {
            return two;
        }
        return one;
    }

}
