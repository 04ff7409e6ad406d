/*
 * Renders a watch face with analog hands, tinted image layers and five complication slots into one
 * square offscreen bitmap. That frame is then shown in an ImageView, wrapped in a frame image for
 * a widget, or painted onto a live-wallpaper canvas. setupEverything, scaleAllImages and
 * setPaintTextSizes must run first: createWatch runs them on a background task and then loops
 * onDraw through a Handler, while createWatchWidget runs them inline and draws once. Most drawing
 * choices are read from the "GalaxyGlow_Prefs" preferences on every frame. Each frame is painted
 * back to front and ends with a DST_IN mask.
 */
package com.peltera.watchface.galaxyglow.watchface;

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
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.galaxyglow.R;
import com.peltera.watchface.galaxyglow.utils.DateFormatter;
import com.peltera.watchface.galaxyglow.utils.PelteraData;
import com.peltera.watchface.galaxyglow.utils.Utils;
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
 * Receives Google API client connection callbacks; in the shown code these only log, and
 * onConnected also clears stepsRequested. The drawing state lives in the fields below and is
 * shared by the setup methods, the Handler loop, and the widget and wallpaper entry points.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = "DrawWatchFace";

    /**
     * isLiveWallpaper stops onDraw from pushing frames into the ImageView. isWidget makes onDraw
     * reload weather, frame image, colors and time zones on every frame and compose widgetBitmap,
     * and it also hides the seconds hand and the digital seconds text.
     */
    private boolean isLiveWallpaper = false, isWidget;
    /**
     * Values of the "screenMode" preference. In ambient, OUTLINE_MODE switches to the outline
     * layers and GRAYSCALE_MODE sets every tint to white; any other value falls through to the
     * theme colors.
     */
    private final int OUTLINE_MODE = 0,FULL_COLOR_MODE = 1, GRAYSCALE_MODE= 2;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    /**
     * Set to screenSize / 2 by scaleAllImages, e.g. 200,200 for a 400 px face; every hand matrix
     * translates its pivot onto this point.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Layer bitmaps decoded in scaleAllImages, each multiplied by the same scale factor so they
     * line up pixel for pixel with the full-face layers drawn at 0,0.
     */
    private Bitmap backgroundBitmap, background2Bitmap, background3Bitmap, backgroundCentreBitmap, backgroundAmbientBitmap, stepPlateBitmap, stepAmbientPlateBitmap, digitalPlateBitmap, digitalAmbientPlateBitmap, weatherPlateBitmap, weatherAmbientPlateBitmap, watchIconBitmap, phoneIconBitmap,
            chromeBitmap, chromeColorBitmap, numbersBitmap, numbersSmallBitmap;
    private Bitmap ticksSmallBitmap, ticksLargeBitmap;
    private Bitmap stepCounterBitmap, weatherIconBitmap;
    private Bitmap emptyWatch;
    private Bitmap widgetBitmap = null;
    /**
     * Each hand has main, tinted color and shadow variants, and the hour and minute hands also
     * have an ambient one. All are rotated about their bottom-centre point, so the variants of one
     * hand need the same dimensions.
     */
    private Bitmap hourHandBitmap, minuteHandBitmap, secondHandBitmap, hourHandColorBitmap, minuteHandColorBitmap, secondHandColorBitmap, hourHandAmbientBitmap, minuteHandAmbientBitmap, hourHandShadowBitmap, minuteHandShadowBitmap, secondHandShadowBitmap;
    /**
     * Recomputed on every drawComplications call from the current canvas size. batteryIcon_xOffset
     * and batteryText_xOffset are shared and are rewritten for the phone indicator right after the
     * watch one.
     */
    private float watchBattery_xOffset, phoneBattery_xOffset, watchBatteryIcon_yOffset, phoneBatteryIcon_yOffset, watchBatteryText_yOffset, phoneBatteryText_yOffset, mYOffset_weatherText, mXOffset_weatherText, mYOffset_weatherIcon, mXOffset_weatherIcon;
    private float batteryIcon_xOffset, batteryText_xOffset;
    /**
     * isAbrev and dateLines are passed unchanged to DateFormatter in setDateStrings.
     */
    private boolean isAbrev = false;
    private int dateLines = 1;
    private Paint datePaint;
    private Paint digitalHourPaint, digitalMinutePaint, digitalSecondsPaint, digitalAmPmPaint;
    private Paint backgroundPaint, backgroundColorTintPaint, background2ColorTintPaint, highlightColorTintPaint, ambientColorTintPaint,  ambientCircleCenterPaint, ambientCirclePaint;
    private Bitmap digitalColorPlateBitmap, stepColorPlateBitmap, weatherColorPlateBitmap;  //COLOUR PLATES
    private Paint digitalColonPaint;
    private Paint watchBitmapPaint, watchBatteryTextPaint;  //WATCH BATTERY + ICON
    private Paint phoneBitmapPaint, phoneBatteryTextPaint;  //PHONE BATTERY + ICON
    private Paint weatherTextPaint, weatherBitmapPaint;     //WEATHER TEXT + ICON
    private Paint stepTextPaint;
    private Paint backgroundBitmapPaint, clockHandBitmapPaint, colorSecondsTintBitmapPaint, colorMinutesTintBitmapPaint, colorHoursTintBitmapPaint, numbersBitmapPaint;
    private Paint tickPaint;
    /**
     * Theme colors loaded by setThemeColors; setThemeOptions pushes all of them except
     * ambientColor into the paints.
     */
    private int backgroundColor, background2Color, highlightColor, hoursColor, minutesColor, secondsColor, numbersColor, textColor, text2Color, ambientColor;
    private boolean digitalMute;
    private Paint shortcutPaint, shortcutBWPaint;
    /**
     * drawClock is false while layers or the weather icon are being replaced, and onDraw then
     * paints only a black disc. drawAmbient is rewritten by drawBackground on each frame that
     * draws layers, and drawComplications reads it afterwards to pick the ambient plates.
     */
    private boolean drawClock, drawAmbient;
    private ComponentName thisWidget;
    private RemoteViews remoteViews;
    private AppWidgetManager appWidgetManager;
    private PutDataRequest requestToSend;
    static final String DIGITAL_COLON_STRING = ":";
    /**
     * Separate calendars let the analog hands and the digital complication follow different time
     * zones, chosen in setTimeZones.
     */
    private Calendar analogCalendar, digitalCalendar;
    private Date date;
    private SimpleDateFormat dayOfWeekFormat;
    private DateFormat dateFormat;
    private boolean isRound;
    /**
     * Drawn last in every frame with canvasMaskPaint (DST_IN), which keeps frame pixels only where
     * the mask is opaque.
     */
    private Bitmap canvasMaskBitmap;
    private Paint complicationText1Paint, complicationText2Paint, complication1LongTextPaint, complication2LongTextPaint, compRangedValue1Paint, compRangedValue2Paint;
    /**
     * Color slot ids for setupOptions. Only BACKGROUND, BACKGROUND2, HIGHLIGHT, NUMBER, SECONDS,
     * MINUTES, HOURS, TEXT1, TEXT2 and AMBIENT change anything there; the other ids fall through
     * every branch and leave the paints untouched.
     */
    public static final int BACKGROUND_COLOR = 0, BACKGROUND1_COLOR = 1, BACKGROUND2_COLOR = 2, HIGHLIGHT_COLOR = 3, HIGHLIGHT1_COLOR = 4, HIGHLIGHT2_COLOR = 5, GLOW_COLOR = 6, GLOW1_COLOR = 7, GLOW2_COLOR = 8, AMBIENT_COLOR = 9,
            NUMBER_COLOR = 10, TEXT_COLOR = 11, TEXT1_COLOR = 12, TEXT2_COLOR = 13, HANDS_COLOR = 14, SECONDS_COLOR = 15, MINUTES_COLOR = 16, HOURS_COLOR = 17;
    /**
     * Slot ids, used as keys in the geometry SparseArrays and in the switch cases of
     * drawComplications. COMPLICATION_PHONE has an icon file name in getIcon but is not in
     * COMPLICATION_IDS and gets no geometry.
     */
    public static final int COMPLICATION_DIGITAL = 0,
            COMPLICATION_DATE = 1,
            COMPLICATION_WATCH = 2,
            COMPLICATION_WEATHER = 4,
            COMPLICATION_STEP = 5,
            COMPLICATION_PHONE = 3;
    /**
     * Gives the initial capacity of the four geometry arrays; drawDigital draws exactly these five
     * ids.
     */
    public static final int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL, COMPLICATION_DATE, COMPLICATION_WATCH, COMPLICATION_WEATHER, COMPLICATION_STEP};
    /**
     * Filled in scaleAllImages as fractions of the screen size. drawComplications unboxes
     * get(comp_id), so an id with no entry throws a NullPointerException.
     */
    private SparseArray<Float> compXCenterArray, compYCenterArray, compWidthArray, compHeightArray;
    /**
     * Also split on "_" in getIcon, where its first part, "GalaxyGlow", prefixes the icon file
     * names.
     */
    private final String SHARED_PREF_NAME = "GalaxyGlow_Prefs";
    /**
     * Wraps palletBitmap; every layer of a frame is drawn through it.
     */
    private Canvas canvas;
    private Paint canvasMaskPaint;
    private ImageView imageView;
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
    /**
     * The finished frame, screenSize pixels square, in ARGB_8888 so the corners cleared by the
     * mask stay transparent.
     */
    private Bitmap palletBitmap;
    private String steps;
    private int stepsTotal;
    private Context context;
    private boolean stepsRequested;
    /**
     * Set by onVisibilityChanged. Until then onDraw skips the background and complications but
     * still applies the mask.
     */
    private boolean isWatchfaceReady;
    private PelteraData pelteraData;
    private Resources getResources() {
        return context.getResources();
    }
    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;
    /**
     * screenWidth and screenHeight both equal screenSize after scaleAllImages. resetTextPaint
     * scales by screenWidth, so setPaintTextSizes must run after scaleAllImages or every size
     * comes out as zero.
     */
    private int messageIncrement = 0, screenWidth, screenHeight, screenMode;
    /**
     * Text shown in the built-in weather slot. setupEverything sets "13°", and setWeather, through
     * setTemp, replaces it with the stored temperature.
     */
    private String currentTemp = "-°";
    private int tempInCelcius, tempInFahrenheit;
    private boolean digital_mLowBitAmbient;
    private int weatherCondition;
    /**
     * Ratio of screenWidth to the mask resource width, e.g. 0.5 when a 400 px face uses an 800 px
     * wide mask. scaleImage multiplies every layer's width and height by it.
     */
    private float scale;
    private int screenSize;
    private String digital_mAmString, digital_mPmString;
    private float digital_time_xOffset, digital_time_yOffset, digital_amPm_xOffset, digital_amPm_yOffset, digital_mLineHeight;
    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
    private Typeface DIGITAL_NORMAL_TYPEFACE;
    private static final int MSG_UPDATE_TIME = 0;
    /**
     * Created only for non-widget faces, in SetupTask.onPostExecute; start, updateSeconds and
     * endWatchRefresh do nothing while it is null.
     */
    private Handler mHandler;
    /**
     * Keeps registerReceiver and unregisterReceiver idempotent; unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private boolean isReceiverRegistered;
    /**
     * Set to now each frame and passed to drawAnalog and drawMinuteAnalog, whose hands follow
     * analogCalendar instead.
     */
    protected Time time;
    //----- Live Watchface ONLY -----//
    private Runnable refreshWatchRunnable;

    private int digitalStartValue = 0, digitalLongTextRefresh = 0, dateStartValue = 0, dateLongTextRefresh = 0, watchStartValue = 0, watchLongTextRefresh = 0,
            phoneStartValue = 0, phoneLongTextRefresh = 0, weatherStartValue = 0, weatherLongTextRefresh = 0, stepStartValue = 0, stepLongTextRefresh = 0;

    /**
     * Set in scaleAllImages as multiples of scale; each shadow is drawn offset right and down by
     * these amounts.
     */
    private float hourShadowX, hourShadowY, minuteShadowX, minuteShadowY, secondShadowX, secondShadowY;
    /**
     * Reused for every frame: setRotate replaces the previous contents before postTranslate adds
     * the move to the centre.
     */
    private Matrix handHourMatrix = new Matrix(), handMinuteMatrix = new Matrix(), handSecondMatrix = new Matrix(), handSecondAnimationMatrix = new Matrix(), handHourMatrixShadow = new Matrix(), handMinuteMatrixShadow = new Matrix(), handSecondMatrixShadow = new Matrix();

    private String dateString1, dateString2;

    /**
     * Registered for ACTION_TIMEZONE_CHANGED and ACTION_TIME_CHANGED by registerReceiver, and only
     * for non-widget faces.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a calendar left on "default" follows the new device zone; a user-selected zone
            // id is kept.
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // The "time-zone" extra comes with a zone change broadcast; clear() resets the Time
            // object to that zone before setToNow fills in the current time.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            // Rebuilds the date formatters so they are bound to digitalCalendar again after its
            // zone may have changed.
            initFormats();
        }
    };

    /**
     * Only stores its arguments. sharedPrefs, the paints and the bitmaps stay null until
     * createWatch or createWatchWidget runs the setup.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Runs the whole setup on the calling thread, in the order the steps depend on: prefs and
     * paints, then scale and bitmaps, then text sizes, which need screenWidth.
     * onVisibilityChanged(true) marks the face ready. The "drawWatchfaceSetup" flag, cleared at
     * the start of setupEverything, is set again before the first frame is drawn.
     */
    public synchronized void createWatchWidget() {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        onVisibilityChanged(true);
        // While the phone battery preference still holds its default "100%", "Start" is passed to
        // Utils.refreshServiceAction.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) Utils.refreshServiceAction(context, "Start");
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Returns at once. SetupTask does the setup on the thread pool, and its onPostExecute draws
     * the first frame and starts the refresh loop.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts refreshWatchRunnable after "updateTime" ms (default 20). Each call starts another
     * self-reposting chain, and endWatchRefresh removes every pending post of the runnable.
     */
    public void start() {
        if (mHandler != null) mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
    }

    //------------------------- INITIALISATION FOR EVERYTHING WATCHFACE -----------------------------//
    private void setupEverything() {
        // Preferences are opened first because setThemeColors and the paints configured below
        // depend on them.
        Resources resources = context.getResources();
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        // Cleared here and set true only after setup finishes, so anything reading the flag sees
        // false while the fields are half built.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        time = new Time();
        // Must be loaded before any createTextPaint call below, since those paints take this
        // typeface.
        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");
        // The frame buffer and its canvas are created once here; scaleAllImages and onDraw only
        // draw into them.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);
        backgroundBitmapPaint = new Paint();
        // An opaque paint color means bitmaps drawn with this paint keep their own alpha.
        backgroundBitmapPaint.setColor(0xff000000);
        backgroundBitmapPaint.setFilterBitmap(true);

        // The tint paints all start with one default color. setupOptions later replaces the color
        // or adds a MULTIPLY filter per slot.
        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

        background2ColorTintPaint = new Paint();
        background2ColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        background2ColorTintPaint.setAntiAlias(true);
        background2ColorTintPaint.setStyle(Paint.Style.FILL);
        background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

        highlightColorTintPaint = new Paint();
        highlightColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        highlightColorTintPaint.setAntiAlias(true);
        highlightColorTintPaint.setStyle(Paint.Style.FILL);
        highlightColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        // The stroke width takes effect when backgroundAmbient switches this paint to STROKE to
        // draw the inner ring.
        ambientColorTintPaint.setStrokeWidth(3);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientCircleCenterPaint = new Paint();
        // Paint for the inner ambient disc; it is configured like ambientColorTintPaint but not
        // changed again in the shown drawing code.
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(3);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        // Used for every ambient complication plate; setupOptions(AMBIENT_COLOR) gives it the
        // ambient MULTIPLY filter.
        ambientCirclePaint = new Paint();
        ambientCirclePaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCirclePaint.setAlpha(255);
        ambientCirclePaint.setAntiAlias(true);
        ambientCirclePaint.setStyle(Paint.Style.FILL);
        ambientCirclePaint.setStrokeWidth(3);
        ambientCirclePaint.setTextAlign(Paint.Align.CENTER);

        // Stroke paint for the drawTicks lines; setupOptions(AMBIENT_COLOR) adds a MULTIPLY filter
        // to it.
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.digital_hour));
        tickPaint.setStrokeWidth(2);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        //----------------------------------------------//

        analogCalendar = Calendar.getInstance();
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        // The AM and PM labels are fixed English strings, not taken from the locale.
        digital_mAmString = "AM";
        digital_mPmString = "PM";

        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        datePaint = new Paint();
        // Each text paint is built by createTextPaint (antialiased, shared typeface). The colors
        // set here are only defaults that setupOptions, setColor or setAmbientScreenColors
        // overwrite before drawing.
        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));

        datePaint.setTextAlign(Paint.Align.CENTER);

        digitalHourPaint = new Paint();
        // Besides the built-in digital time, this paint draws third-party short text in the
        // digital slot, so resizePaintTextSize may shrink it within a frame.
        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = new Paint();
        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        digitalMinutePaint.setColor(resources.getColor(R.color.black));

        digitalAmPmPaint = new Paint();
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        // Right alignment makes the AM/PM text end at its x position, so it grows inward from the
        // right side of the digital plate.
        digitalAmPmPaint.setTextAlign(Paint.Align.RIGHT);

        digitalSecondsPaint = new Paint();
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        // Left alignment makes the seconds start at their x position, on the left side of the
        // plate.
        digitalSecondsPaint.setTextAlign(Paint.Align.LEFT);

        digitalColonPaint = new Paint();
        // The colon paint gets a size in setPaintTextSizes and a color in setupOptions; the
        // digital time text itself is drawn in one piece with digitalHourPaint.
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
        // SRC_ATOP paints the filter color over each opaque pixel of an icon, keeping only its
        // shape. This one filter object is shared by the watch, phone and weather icon paints
        // until setupOptions gives them their own.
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
        // Carries the TEXT1 color into every "TYPE-ICON" and text-with-icon complication,
        // whichever slot it belongs to.
        weatherBitmapPaint.setColorFilter(filter);  // also reused for complication icons

        // Paint for the main and shadow hand bitmaps; resetHandsFilter replaces the whole object,
        // so no other reference to it may be kept.
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandBitmapPaint.setFilterBitmap(true);

        // The seconds and minutes tint paints color the color layers of those hands; the minutes
        // paint also tints the long-tick layer.
        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        // The numbers layers are tinted through this paint once setupOptions(NUMBER_COLOR) adds
        // its MULTIPLY filter.
        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.black));
        numbersBitmapPaint.setFilterBitmap(true);

        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(0xff000000);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the destination only where the mask is opaque and scales it by the mask
        // alpha, so the frame outside the mask becomes transparent.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        //------- SHORTCUTS ------//
        shortcutPaint = new Paint();
        // shortcutPaint draws full-color complication images unchanged apart from bitmap
        // filtering.
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        // Zero saturation turns shortcutBWPaint into a grayscale filter, used for full-color
        // complication images in ambient frames.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter cmFilter = new ColorMatrixColorFilter(cm);
        shortcutBWPaint.setColorFilter(cmFilter);

        colorHoursTintBitmapPaint = new Paint();
        // The hour-hand tint paint starts with no color filter; setupOptions(HOURS_COLOR) gives it
        // one.
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        //COMPLICATION PAINT INITIALISE
        complicationText1Paint = new Paint();
        // The complication text paints are not reset by setPaintTextSizes; drawComplications sizes
        // them with resetTextPaint before each use.
        complicationText1Paint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationText1Paint.setTextAlign(Paint.Align.CENTER);

        complicationText2Paint = new Paint();
        complicationText2Paint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationText2Paint.setTextAlign(Paint.Align.CENTER);

        complication1LongTextPaint = new Paint();
        complication1LongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complication1LongTextPaint.setTextAlign(Paint.Align.CENTER);

        complication2LongTextPaint = new Paint();
        complication2LongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complication2LongTextPaint.setTextAlign(Paint.Align.CENTER);

        compRangedValue1Paint = new Paint();
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        // Ranged-value bars use a round-capped stroke, 15 px wide for a widget and 4 px otherwise.
        if (isWidget) {
            compRangedValue1Paint.setStrokeWidth(15f);
        } else compRangedValue1Paint.setStrokeWidth(4f);
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        compRangedValue2Paint = new Paint();
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if (isWidget) {
            compRangedValue2Paint.setStrokeWidth(15f);
        } else compRangedValue2Paint.setStrokeWidth(4f);
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);
        //------------------------//

        setThemeColors();

        // digitalCalendar is created here, so initFormats, which binds the formatters to it, can
        // only run after setup.
        digitalCalendar = Calendar.getInstance();
        date = new Date();

        // pelteraData supplies the weather condition and the temperature; -1 is the fallback
        // condition.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);

        // Temporary text until scaleAllImages calls setWeather.
        currentTemp = "13°";
    }

    /**
     * Reads the ten color preferences, falling back to resource colors, into fields only; nothing
     * is drawn differently until setupOptions applies them.
     */
    private void setThemeColors() {
        backgroundColor = sharedPrefs.getInt("background1ColorPicker", context.getResources().getColor(R.color.holo_blue_dark));
        background2Color = sharedPrefs.getInt("background2ColorPicker", context.getResources().getColor(R.color.light_green));
        highlightColor = sharedPrefs.getInt("highlightColorPicker", context.getResources().getColor(R.color.light_green));
        numbersColor = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.white));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.holo_blue_light));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.holo_blue_darker));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.dark_green));
        textColor = sharedPrefs.getInt("text1ColorPicker", context.getResources().getColor(R.color.white));
        text2Color = sharedPrefs.getInt("text2ColorPicker", context.getResources().getColor(R.color.white));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white));
    }

    /**
     * Reloads and applies nine theme colors. ambientColor is read by setThemeColors but reaches
     * the paints only through setAmbientScreenColors.
     */
    public void setThemeOptions() {
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(BACKGROUND2_COLOR, background2Color);
        setupOptions(HIGHLIGHT_COLOR, highlightColor);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT1_COLOR, textColor);
        setupOptions(TEXT2_COLOR, text2Color);
    }

    /**
     * Applies one color slot to the paints that use it. A MULTIPLY filter multiplies each pixel by
     * the color, so white artwork takes the color and black stays black: under 0xFF3366CC a white
     * pixel becomes 0x3366CC and a gray 0x808080 becomes about 0x1A3366. Text paints get the color
     * directly, and icon paints get SRC_ATOP so their shape is filled with it.
     */
    public void setupOptions(int type, int value) {
        if (type == BACKGROUND_COLOR) {
            backgroundColorTintPaint.setColor(value);
            // The background tint covers the whole dial, so it is kept at alpha 30 of 255, about
            // 12% strength.
            backgroundColorTintPaint.setAlpha(30);
        } else if (type == BACKGROUND2_COLOR) {
            PorterDuffColorFilter f = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
            background2ColorTintPaint.setColorFilter(f);
        } else if (type == HIGHLIGHT_COLOR) {
            PorterDuffColorFilter f = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
            highlightColorTintPaint.setColorFilter(f);
        } else if (type == NUMBER_COLOR) {
            PorterDuffColorFilter f = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(f);
        } else if (type == SECONDS_COLOR) {
            PorterDuffColorFilter f = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(f);
            // The seconds color also colors the digital seconds text and the filled part of
            // ranged-value bars.
            digitalSecondsPaint.setColor(value);
            compRangedValue2Paint.setColor(value);
        } else if (type == MINUTES_COLOR) {
            PorterDuffColorFilter f = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(f);
        } else if (type == HOURS_COLOR) {
            PorterDuffColorFilter f = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(f);
        } else if (type == TEXT1_COLOR) {
            // TEXT1 covers the digital slot, weather, steps, first complication text and all icons
            // drawn with weatherBitmapPaint.
            digitalHourPaint.setColor(value);
            digitalMinutePaint.setColor(value);
            digitalAmPmPaint.setColor(value);
            digitalColonPaint.setColor(value);
            weatherTextPaint.setColor(value);
            stepTextPaint.setColor(value);
            complicationText1Paint.setColor(value);
            complication1LongTextPaint.setColor(value);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.SRC_ATOP);
            weatherBitmapPaint.setColorFilter(filter);
        } else if (type == TEXT2_COLOR) {
            // TEXT2 covers the date, both battery indicators, the second complication text and the
            // watch and phone icon paints.
            datePaint.setColor(value);
            watchBatteryTextPaint.setColor(value);
            phoneBatteryTextPaint.setColor(value);
            complicationText2Paint.setColor(value);
            complication2LongTextPaint.setColor(value);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(value, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(filter);
            phoneBitmapPaint.setColorFilter(filter);
        } else if (type == AMBIENT_COLOR) {
            PorterDuffColorFilter f = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
            // The ambient color reaches the ambient overlay, the plate paint, the tick lines and
            // the hand paint. resetHandsFilter later drops the hand filter when outline mode is
            // left.
            ambientColorTintPaint.setColorFilter(f);
            ambientCirclePaint.setColorFilter(f);
            tickPaint.setColorFilter(f);
            f = new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
            clockHandBitmapPaint.setColorFilter(f);
        }
    }

    /**
     * Replaces the hand paint with a fresh opaque white paint, which removes any ambient MULTIPLY
     * filter so the hands draw in their own colors.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(0xffffffff);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Picks colors under the same conditions drawBackground uses. Ambient or always-ambient in
     * outline mode recolors text, icons, seconds and ambient layers with the ambient color.
     * Grayscale mode sets every slot to white, which under MULTIPLY leaves the artwork in its
     * untinted colors. Any other case restores the theme, and the two ambient branches do
     * identical work.
     */
    public void setAmbientScreenColors() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE)==OUTLINE_MODE) {
                // setColor runs first and the TEXT1 and TEXT2 calls repeat part of it; the SECONDS
                // call also tints the seconds hand and the bar fill, and AMBIENT tints the hands.
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE)==GRAYSCALE_MODE) {
                // Without this reset the hands would keep an ambient filter from an earlier
                // outline pass, since no slot below touches clockHandBitmapPaint.
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, 0xffffffff);
                setupOptions(BACKGROUND2_COLOR, 0xffffffff);
                setupOptions(HIGHLIGHT_COLOR, 0xffffffff);
                setupOptions(NUMBER_COLOR, 0xffffffff);
                setupOptions(SECONDS_COLOR, 0xffffffff);
                setupOptions(MINUTES_COLOR, 0xffffffff);
                setupOptions(HOURS_COLOR, 0xffffffff);
                setupOptions(TEXT1_COLOR, 0xffffffff);
                setupOptions(TEXT2_COLOR, 0xffffffff);
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, 0xffffffff);
                setupOptions(BACKGROUND2_COLOR, 0xffffffff);
                setupOptions(HIGHLIGHT_COLOR, 0xffffffff);
                setupOptions(NUMBER_COLOR, 0xffffffff);
                setupOptions(SECONDS_COLOR, 0xffffffff);
                setupOptions(MINUTES_COLOR, 0xffffffff);
                setupOptions(HOURS_COLOR, 0xffffffff);
                setupOptions(TEXT1_COLOR, 0xffffffff);
                setupOptions(TEXT2_COLOR, 0xffffffff);
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    private Paint createTextPaint(int color) {
        // Uses the typeface loaded in setupEverything, so it must be called after that load.
        return createTextPaint(color, DIGITAL_NORMAL_TYPEFACE);
    }

    protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(defaultInteractiveColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Sets the ten shared text paints to sizes proportional to screenWidth. resizePaintTextSize
     * calls this before every shrink, so a size shrunk for one complication is restored the next
     * time any text is fitted.
     */
    public void setPaintTextSizes() {
        isRound = true;

        // Only the second number matters: size = new_size × screenWidth / 300. On a 400 px face
        // the date becomes 16 × 4/3 ≈ 21.3 px and the digital time 35 × 4/3 ≈ 46.7 px.
        resetTextPaint(datePaint, 66, 16);
        resetTextPaint(digitalHourPaint, 170, 35);
        resetTextPaint(digitalMinutePaint, 60, 23);
        resetTextPaint(digitalAmPmPaint, 55, 16);
        resetTextPaint(digitalSecondsPaint, 70, 17);
        resetTextPaint(digitalColonPaint, 74, 27);
        resetTextPaint(watchBatteryTextPaint, 70, 17);
        resetTextPaint(phoneBatteryTextPaint, 70, 17);
        resetTextPaint(weatherTextPaint, 80, 18);
        resetTextPaint(stepTextPaint, 70, 16);
    }

    /**
     * Gives every text paint one color and fills the watch, phone and weather icons with it
     * through a shared SRC_ATOP filter; setAmbientScreenColors uses it in outline mode.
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
        stepTextPaint.setColor(color);
        complicationText1Paint.setColor(color);
        complicationText2Paint.setColor(color);
        complication1LongTextPaint.setColor(color);
        complication2LongTextPaint.setColor(color);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);
        phoneBitmapPaint.setColorFilter(filter);
        weatherBitmapPaint.setColorFilter(filter);
    }

    /**
     * Zero-pads to two digits, e.g. 7 → "07". String.format without a Locale uses the default
     * locale's digits.
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Every value other than Calendar.AM gives the PM string.
     */
    private String getAmPmString(int amPm) {
        return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
    }

    /**
     * Rebuilds all size-dependent state; drawClock is false while it runs so that a frame drawn
     * meanwhile paints only a black disc. setImageScale must come first because every scaleImage
     * call multiplies by scale. Theme and ambient colors are reapplied so the paints match the
     * preferences before the first frame.
     */
    public void scaleAllImages() {
        drawClock = false;
        screenWidth = screenHeight = screenSize;
        mCenterX = screenSize / 2f;
        mCenterY = screenSize / 2f;
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);
        setThemeOptions();
        setAmbientScreenColors();
        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);
        // Slot geometry as fractions of the face. On a 400 px face, all centred at x 200: digital
        // y 198.4, 200 × 40; date y 153.75, 196.9 × 24; watch y 243.1, 191.25 × 24; weather y
        // 115.6, 111.25 × 28; step y 280.6, 124.4 × 24.
        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_WEATHER, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.5f);
        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.49609375f);
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.384375f);
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.6078125f);
        compYCenterArray.put(COMPLICATION_WEATHER, screenHeight * 0.2890625f);
        compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.7015625f);
        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.5f);
        compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.4921875f);
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.4781250f);
        compWidthArray.put(COMPLICATION_WEATHER, screenWidth * 0.2781250f);
        compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.3109375f);
        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.1f);
        compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.06f);
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.06f);
        compHeightArray.put(COMPLICATION_WEATHER, screenHeight * 0.07f);
        compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.06f);
        // backgroundBitmap was borrowed and recycled by setImageScale; it gets a fresh decode
        // here.
        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background), screenWidth, false);
        background2Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_2), screenWidth, false);
        background3Bitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_3), screenWidth, false);
        backgroundCentreBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_centre), screenWidth, false);
        backgroundAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_ambient), screenWidth, false);
        chromeBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_chrome), screenWidth, false);
        chromeColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_chrome_color), screenWidth, false);
        ticksLargeBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_ticks), screenWidth, false);
        ticksSmallBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_ticks_2), screenWidth, false);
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
        digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital), screenWidth, false);
        digitalColorPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital_color), screenWidth, false);
        digitalAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital_ambient), screenWidth, false);
        stepPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_step), screenWidth, false);
        stepColorPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_step_color), screenWidth, false);
        stepAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_step_ambient), screenWidth, false);
        weatherPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_weather), screenWidth, false);
        weatherColorPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_weather_color), screenWidth, false);
        weatherAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_weather_ambient), screenWidth, false);
        // The frame image is loaded only for widgets. setLiveWallpaper draws emptyWatch too, so a
        // wallpaper needs the widget setup that resetEverything performs.
        if (isWidget) setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        watchIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch), screenWidth, false);
        phoneIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone), screenWidth, false);
        stepCounterBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), screenWidth, false);
        // setWeather decodes the weather icon through scaleImage, so it must run after
        // setImageScale has set scale.
        setWeather();
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        // Shadow offsets grow with the scale. At scale 0.5 the hour and minute shadows move 3 px
        // right and 4.5 px down, and the second-hand shadow 4 px right and 6 px down.
        hourShadowX = scale*6f;
        hourShadowY = scale*9f;
        minuteShadowX = scale*6f;
        minuteShadowY = scale*9f;
        secondShadowX = scale*8f;
        secondShadowY = scale*12f;

        drawClock = true;
    }

    /**
     * Decodes the mask only to read its width: scale = screenWidth / width, e.g. 400 / 800 = 0.5.
     * The decode is recycled at once, and backgroundBitmap keeps the recycled reference until
     * scaleAllImages decodes the real background.
     */
    private void setImageScale(Resources res, int resourceId) {
        Log.d(TAG, "setImageScale()");

        // Scale factor used by scaleImage(), taken from the mask width
        backgroundBitmap = BitmapFactory.decodeResource(res, resourceId);
        scale = (float) screenWidth / backgroundBitmap.getWidth();
        Log.d(TAG, "screenWidth:" + screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + scale);
        recycleBitmap(backgroundBitmap);
    }

    /**
     * With seeIfLarger false, the only value passed in this class, the image is always multiplied
     * by scale and size is ignored. With true, only images wider than size + 1 are scaled, and
     * narrower ones come back as the same object. Dimensions are truncated, e.g. 455 × 0.5 = 227.5
     * becomes 227.
     */
    private Bitmap scaleImage(Bitmap image, int size, boolean seeIfLarger) {
        Bitmap new_Bitmap;
        if (seeIfLarger) {
            if (image.getWidth() > size + 1) {
                new_Bitmap = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), true);
            } else {
                new_Bitmap = image;
            }
        } else {
            new_Bitmap = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), true);
        }

        return new_Bitmap;
    }

    /**
     * Frees all layers and rebuilds the face as a widget, so the frame image is loaded and
     * widgetBitmap composed. It then switches to live-wallpaper mode so later frames skip the
     * ImageView. Widget mode during the rebuild also keeps onVisibilityChanged from registering
     * the time receiver.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
    }

    /**
     * Centres the frame and its frame image at x = wallpaperDrawGap, which becomes half the canvas
     * width unless "wallpaperSize" is 0. Placement 2 (the default) sits near the top, 3 about two
     * thirds down, and anything else near the bottom. On a 1000 × 2000 canvas with a 600 px tall
     * frame image the centre y is 50 + 300 = 350, 1320 − 300 = 1020, or 2000 − 280 − 300 = 1420.
     */
    public void setLiveWallpaper(Canvas canvas, float wallpaperDrawGap) {
        if (canvas != null) {
            try {
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    wallpaperDrawGap = canvas.getWidth() / 2;
                }
                float y_translate;

                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    y_translate = 0f + canvas.getHeight() * 0.025f + emptyWatch.getHeight() / 2;
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    y_translate = canvas.getHeight() * 0.66f - emptyWatch.getHeight() / 2;
                } else {
                    y_translate = canvas.getHeight() - canvas.getHeight() * 0.14f - emptyWatch.getHeight() / 2;
                }

                canvas.drawBitmap(palletBitmap, wallpaperDrawGap - palletBitmap.getWidth()/2, y_translate - palletBitmap.getHeight()/2, backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, wallpaperDrawGap - emptyWatch.getWidth()/2, y_translate - emptyWatch.getHeight()/2, backgroundBitmapPaint);
            } catch (OutOfMemoryError exc) {
                exc.printStackTrace();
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
     * Returns the widget frame unchanged when the display's shorter side is larger than it, and
     * otherwise a square copy scaled down to that side. A 560 px bitmap comes back as-is on a 1080
     * × 1920 display, while an 800 px bitmap becomes 720 × 720 on a 720 × 1280 display. A widget
     * onDraw must run first to create widgetBitmap, and scaling failures return null.
     */
    public Bitmap getWidgetBitmap() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int originalBitmapSize = widgetBitmap.getWidth();
        if (smaller(width, height)>originalBitmapSize) {
            return widgetBitmap;
        } else {
            try {
                Bitmap newBitmap = Bitmap.createScaledBitmap(widgetBitmap, smaller(width, height), smaller(width, height), true);
                return newBitmap;
            } catch (OutOfMemoryError exc) {
                exc.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Picks one of eight frame drawables by index 0 to 7, sized from screenSize × 1.48 by
     * Utils.getBitmapFromResource. Any other index leaves emptyWatch as it was, and a widget
     * onDraw calls this on every frame.
     */
    public void setupWidgetImage(int i) {
        switch (i) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize*1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize*1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize*1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize*1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize*1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize*1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize*1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize*1.48f);
                break;
        }
    }

    /**
     * Scales to an exact width and height with filtering, ignoring the aspect ratio; returns null
     * if scaling throws.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        Bitmap new_Bitmap;
        try {
            new_Bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            return new_Bitmap;
        } catch (OutOfMemoryError exc) {
            exc.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Draws twelve radial lines from innerTickRadius to the dial edge. Each step is 12 × 2π / 144
     * = π/6 radians, i.e. 30°. x uses sin and y uses −cos, so index 0 points up and angles run
     * clockwise; index 3 gives (inner, 0), the three o'clock position. Faces over 300 px get 50 px
     * ticks and smaller ones 10 px.
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius;
        float outerTickRadius;

        int tickRotationInDegrees = 12;
        float tickRotationInRad = 0;
        float tickLength = 0;
        if (screenSize > 300) {
            innerTickRadius = mCenterX - 50;
            outerTickRadius = mCenterX;
        } else {
            innerTickRadius = mCenterX - 10;
            outerTickRadius = mCenterX;
        }
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            tickRotationInRad = (float) (tickIndex * tickRotationInDegrees * Math.PI * 2 / 144);
            tickLength = 0;
            float sx = (float) Math.sin(tickRotationInRad) * innerTickRadius;
            float sy = (float) -Math.cos(tickRotationInRad) * innerTickRadius;
            float ex = (float) Math.sin(tickRotationInRad) * outerTickRadius;
            float ey = (float) -Math.cos(tickRotationInRad) * outerTickRadius;
            canvas.drawLine(mCenterX + sx, mCenterY + sy, tickLength + mCenterX + ex, tickLength + mCenterY + ey, tickPaint);
        }
    }

    /**
     * Draws one frame of the watch face onto the pallet bitmap.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }
        // This timestamp sets analogCalendar for the frame and goes to drawDigital; the digital
        // slot and the hand methods read the clock again themselves.
        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);
        time.setToNow();

        // Widgets have no receiver and no Handler, so weather, frame image, colors and time zones
        // are reloaded on each widget frame instead.
        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();

        }

        // While drawClock is false the layers may be mid-replacement, so only a black disc is
        // drawn. The face must also be marked ready by onVisibilityChanged before layers and
        // complications are drawn.
        if (drawClock) {

            if (isWatchfaceReady) {

            drawBackground(canvas);
            // drawComps lets ambient mode hide all complications; drawDigital draws all five
            // slots, not only the digital one.
            if (drawComps()) {
                drawDigital(canvas, now);
            }
            }

        } else {
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 1, backgroundPaint);
        }


        // The mask goes last so it trims every layer, complications included. A null mask before
        // scaleAllImages finishes throws a NullPointerException, which is printed, and the frame
        // is kept unmasked.
        try {
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isWidget) {
            // A new bitmap of 1.4 × screenSize is built each frame, e.g. 560 px for a 400 px face,
            // with the face centred at 80,80 and the frame image drawn over it.
            widgetBitmap = Bitmap.createBitmap((int) (screenSize*1.4), (int) (screenSize*1.4), Bitmap.Config.ARGB_8888);
            Canvas w_canvas = new Canvas(widgetBitmap);
            w_canvas.drawBitmap(palletBitmap, w_canvas.getWidth() / 2 - palletBitmap.getWidth() / 2, w_canvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
            w_canvas.drawBitmap(emptyWatch, w_canvas.getWidth() / 2 - emptyWatch.getWidth() / 2, w_canvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);

        } else {
            // Non-widget frames go to the ImageView unless the face is drawing for a live
            // wallpaper, which reads palletBitmap through setLiveWallpaper(Canvas, float).
            if (!isLiveWallpaper) {
                if (imageView != null) {
                    imageView.setImageBitmap(palletBitmap);
                }
            }
        }
    }

    /**
     * Chooses the outline layers when ambient or always-ambient is combined with OUTLINE_MODE, and
     * the full layers otherwise. The choice is recorded in drawAmbient for drawComplications later
     * in the same frame.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE)==OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient",false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE)==OUTLINE_MODE) {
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

    //---------------- CANVAS AMBIENT ---------------//
    private void backgroundAmbient(Canvas canvas) {
        // Paints a black disc, then the ambient hands, then the ambient overlay through the
        // ambient-color filter. The inner black disc and ring have radius 0.61 × half the width,
        // 122 px on a 400 px face, and are drawn after the hands, so they cover the hands inside
        // that radius. The paint is left as STROKE and white, and its MULTIPLY filter turns the
        // white ring into the ambient color.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 1, backgroundPaint);
        drawAnalog(canvas, time);
        canvas.drawBitmap(backgroundAmbientBitmap, 0, 0, ambientColorTintPaint);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.61f, ambientColorTintPaint);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.61f, ambientColorTintPaint);
    }

    //---------------- CANVAS NON AMBIENT ---------------//
    private void backgroundNonAmbient(Canvas canvas) {
        // Layers back to front: base, optional tint, small numbers, hour and second hands, second
        // background, long ticks in the minute color, minute hand, third background, short ticks,
        // chrome, tinted chrome highlight, centre cap, large numbers. Changing this order moves
        // the hands above or below the tick artwork.
        canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);

        // The optional tint is a full circle at the alpha 30 set by setupOptions.
        if (sharedPrefs.getBoolean("isBackground1Switch",false)) {
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 1, backgroundColorTintPaint);
        }
        // Numbers are drawn whenever "isNumbersSwitch" (default true) is on; the ambient check
        // skips them only in outline mode.
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE)!=OUTLINE_MODE) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                    canvas.drawBitmap(numbersSmallBitmap, 0, 0, numbersBitmapPaint);
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersSmallBitmap, 0, 0, numbersBitmapPaint);
            }
        }
        // Hour and second hands sit below the long ticks layer
        drawAnalog(canvas, time);
        canvas.drawBitmap(background2Bitmap, 0, 0, backgroundBitmapPaint);
        // The long ticks take the minutes color through the same MULTIPLY filter as the minute
        // hand's color layer.
        canvas.drawBitmap(ticksLargeBitmap, 0, 0, colorMinutesTintBitmapPaint);

        // Minute hand sits below the small ticks layer
        drawMinuteAnalog(canvas, time);

        canvas.drawBitmap(background3Bitmap, 0, 0, backgroundBitmapPaint);
        canvas.drawBitmap(ticksSmallBitmap, 0, 0, backgroundBitmapPaint);
        canvas.drawBitmap(chromeBitmap, 0, 0, backgroundBitmapPaint);
        // The chrome highlight layer takes the highlight color; the plain chrome under it stays
        // untinted.
        canvas.drawBitmap(chromeColorBitmap, 0, 0, highlightColorTintPaint);
        // The centre cap is drawn centred rather than at 0,0, so its bitmap need not be full-face
        // size.
        canvas.drawBitmap(backgroundCentreBitmap, canvas.getWidth() / 2 - backgroundCentreBitmap.getWidth() / 2, canvas.getHeight() / 2 - backgroundCentreBitmap.getHeight() / 2, backgroundBitmapPaint);
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE)!=OUTLINE_MODE) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                    canvas.drawBitmap(numbersBitmap, 0, 0, numbersBitmapPaint);
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap, 0, 0, numbersBitmapPaint);
            }
        }

    }

    /**
     * Loads the icon named by third-party complication data from <data
     * directory>/data/<package>/icons/GalaxyGlow_COMPLICATION_<SLOT>_icon.png, e.g.
     * GalaxyGlow_COMPLICATION_DATE_icon.png, decoded as ARGB_8888. BitmapFactory.decodeFile
     * returns null when the file is missing or can't be decoded, and callers treat null as having
     * no icon.
     */
    private Bitmap getIcon(int comp_id) {
        File folder;
        Bitmap bm = null;
        File file = new File("");
        folder = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/" + "icons/");
        // Splitting "GalaxyGlow_Prefs" on "_" gives "GalaxyGlow" as the file-name prefix in
        // element 0.
        String[] pref_name = SHARED_PREF_NAME.split("_");

        switch (comp_id) {
            case COMPLICATION_DIGITAL:
                file = new File(folder + "/" + pref_name[0] + "_" + "COMPLICATION_DIGITAL" + "_" + "icon" + ".png");
                break;
            case COMPLICATION_DATE:
                file = new File(folder + "/" + pref_name[0] + "_" + "COMPLICATION_DATE" + "_" + "icon" + ".png");
                break;
            case COMPLICATION_WATCH:
                file = new File(folder + "/" + pref_name[0] + "_" + "COMPLICATION_WATCH" + "_" + "icon" + ".png");
                break;
            case COMPLICATION_PHONE:
                file = new File(folder + "/" + pref_name[0] + "_" + "COMPLICATION_PHONE" + "_" + "icon" + ".png");
                break;
            case COMPLICATION_WEATHER:
                file = new File(folder + "/" + pref_name[0] + "_" + "COMPLICATION_WEATHER" + "_" + "icon" + ".png");
                break;
            case COMPLICATION_STEP:
                file = new File(folder + "/" + pref_name[0] + "_" + "COMPLICATION_STEP" + "_" + "icon" + ".png");
                break;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return bm;
    }

    /**
     * Fits the bitmap inside a maxSize square: 200 × 100 with maxSize 40 gives ratio min(0.2, 0.4)
     * = 0.2 and a 40 × 20 result, and smaller images are scaled up the same way. If scaling
     * throws, e.g. on a null bitmap, the original reference, possibly null, is returned.
     */
    public Bitmap scaleBitmap(Bitmap originalBitmap, float maxSize, boolean filter) {
        try {
            // fit inside a maxSize x maxSize square, keeping the aspect ratio
            float ratio = Math.min(maxSize / originalBitmap.getWidth(), maxSize / originalBitmap.getHeight());
            return Bitmap.createScaledBitmap(originalBitmap, Math.round(originalBitmap.getWidth() * ratio), Math.round(ratio * originalBitmap.getHeight()), filter);
        } catch (NullPointerException exc) {
            exc.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return originalBitmap;
    }

    /**
     * Returns at most limit characters starting at start_character when the string is longer than
     * limit, and the whole string otherwise. "Hello World" with start 3 and limit 5 gives "lo Wo";
     * with start 8 the end is clipped to the length, giving "rld". A start past the end throws
     * inside substring, and the whole string is returned.
     */
    private String getTickerText(String input_string, int start_character, int limit) {
        String output = "";

        if (input_string.length() > limit) {
            try {
                output = input_string.substring(start_character, (start_character + limit < input_string.length()) ? start_character + limit : input_string.length());
            } catch (ArrayIndexOutOfBoundsException e) {
                output = input_string;
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {
                output = input_string;
                e.printStackTrace();
            } catch (Exception e) {
                output = input_string;
                e.printStackTrace();
            }
        } else {
            output = input_string;
        }
        return output;
    }

    /**
     * In mode 0 it advances the start by one and wraps to 0 on reaching the last index: for an
     * 11-character string 9 → 10 and 10 → 0. Other modes return the start unchanged.
     */
    private int setStartCharacter(String input_string, int start_character, int mode) {
        if (mode == 0) {
            if (start_character < input_string.length() - 1) {
                start_character++;
            } else {
                start_character = 0;
            }
        }
        return start_character;
    }

    /**
     * First restores the ten shared text paints with setPaintTextSizes, then shrinks the given
     * paint one pixel per step until input_string fits maxWidth, and returns the final size. The
     * loop ends only when the text fits; an empty string measures 0 and returns at once.
     * Complication paints aren't reset by setPaintTextSizes, so two calls in a row on one of them
     * leave a size that fits both strings.
     */
    private float resizePaintTextSize(String input_string, float maxWidth, Paint paint) {
        setPaintTextSizes();
        float latestWidth = paint.getTextSize();
        boolean isSet = false;
        while (!isSet) {
            if (paint.measureText(input_string) > maxWidth) {
                latestWidth--;
                paint.setTextSize(latestWidth);
            } else {
                isSet = true;
            }
        }
        return latestWidth;
    }


    /**
     * Draws one slot. With the slot's third-party preference off, built-in content is drawn if its
     * switch is on; otherwise the "<SLOT>_DATA" preference is split on "_" into the fields below,
     * so no field may contain "_", and the numeric fields must parse as floats or Float.parseFloat
     * throws. Branches are tried in order: full-color image, tinted icon, long text, ranged value,
     * short text. Every call in this class passes null icon and text, so icons come only from
     * getIcon.
     */
    private void drawComplications(int comp_id, Bitmap icon, String text1, String text2, Canvas canvas) {
        if (text1 == null) text1 = "";
        if (text2 == null) text2 = "";
        boolean hasIcon = false, hasLongText = false;
        float value = -1, range_min = -1, range_max = -1;   // stay -1 when no ranged value was stored
        float compWidth = compWidthArray.get(comp_id);
        float compHeight = compHeightArray.get(comp_id);
        float compXCenter = compXCenterArray.get(comp_id);
        float compYCenter = compYCenterArray.get(comp_id);

        // Stored complication data: [0] has icon, [1] text, [2] title, [3] value, [4] min, [5] max, [6] long text
        switch (comp_id) {
            case COMPLICATION_DIGITAL:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        if (drawAmbient) {
                            // The plate is centred at 0.49609375 of the height, the digital slot's
                            // centre. Ambient frames use the outline plate through
                            // ambientCirclePaint; other frames use the full plate plus the
                            // optional color plate.
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(digitalColorPlateBitmap, canvas.getWidth() / 2 - digitalColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        // The digital time reads the clock itself and uses digitalCalendar, so it
                        // follows the digital time zone rather than the analog one.
                        long now = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(now);
                        date.setTime(now);
                        boolean is24Hour = sharedPrefs.getBoolean("isArmyTimeSwitch",false);

                        String secondsString = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                        String hourString;
                        // 24-hour mode pads the hour, e.g. "00:05". 12-hour mode shows hour 0 as
                        // 12 without padding, e.g. "12:05" with "AM".
                        if (is24Hour) {
                            hourString = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            int hour = digitalCalendar.get(Calendar.HOUR);
                            hourString = String.valueOf((hour == 0) ? 12 : hour);
                        }
                        // Adding 0.42 × text size to the baseline roughly centres the digits on
                        // the slot centre, e.g. 19.6 px lower for 46.7 px text.
                        canvas.drawText(hourString + DIGITAL_COLON_STRING + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE)), compXCenter, compYCenter + digitalHourPaint.getTextSize() * 0.42f, digitalHourPaint);

                        //For INTERACTIVE modes only.
                        if (!sharedPrefs.getBoolean("inAmbientMode",false) && !isWidget) {
                            //Seconds labels
                            canvas.drawText(secondsString, compXCenter - canvas.getWidth() * 0.2700675f, compYCenter + canvas.getWidth() * 0.047f, digitalSecondsPaint);
                        }
                        // AM/PM sits at the slot centre plus 27% of the width, 108 px right on a
                        // 400 px face, mirroring the seconds on the left; it is left out in
                        // 24-hour mode.
                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch",false)) {
                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), compXCenter + canvas.getWidth() *0.2700675f, compYCenter + canvas.getWidth() * 0.047f, digitalAmPmPaint);
                        }
                    }
                } else {
                    String unformatted_compdata = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");
                    String[] data_array = unformatted_compdata.split("_");

                    // Fewer than seven fields, which includes the empty default string, leave no
                    // icon, no long text, empty text and value −1, so nothing is drawn for the
                    // slot.
                    if (data_array.length >= 7) {
                        hasIcon = Boolean.parseBoolean(data_array[0]);
                        hasLongText = Boolean.parseBoolean(data_array[6]);
                        text1 = data_array[1];
                        text2 = data_array[2];
                        value = Float.parseFloat(data_array[3]);
                        range_min = Float.parseFloat(data_array[4]);
                        range_max = Float.parseFloat(data_array[5]);
                    }

                    if (hasIcon) {
                        icon = getIcon(comp_id);
                    }
                    // "TYPE-SMALL-IMAGE" draws the icon in its own colors, grayscale in ambient,
                    // fitted to the slot height.
                    if (text1.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        if (drawAmbient) {
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(digitalColorPlateBitmap, canvas.getWidth() / 2 - digitalColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight * 1f, true);
                            if (drawAmbient) {
                                canvas.drawBitmap(icon, compXCenter - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(icon, compXCenter - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (text1.equals("TYPE-ICON") && icon != null) {
                        // "TYPE-ICON" fills the icon's shape with the TEXT1 color through
                        // weatherBitmapPaint.
                        if (drawAmbient) {
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(digitalColorPlateBitmap, canvas.getWidth() / 2 - digitalColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight * 1f, true);
                            canvas.drawBitmap(icon, compXCenter - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (hasLongText) {
                        if (text1.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                            } else {
                                canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                    canvas.drawBitmap(digitalColorPlateBitmap, canvas.getWidth() / 2 - digitalColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                                }
                            }

                            // Wraps into three lines of about 22 characters; with an icon only the
                            // first line is drawn, beside it.
                            ArrayList<String> text_strings = setLongText(text1, 22);

                            complication1LongTextPaint.setTextAlign(Paint.Align.CENTER);

                            if (icon != null) {
                                icon = scaleBitmap(icon, compHeight * 0.8f, true);
                                resetTextPaint(complication1LongTextPaint, 80, 16);
                                resizePaintTextSize(text_strings.get(0), compWidth, complication1LongTextPaint);
                                // The text is centred 0.6 icon widths right of the slot centre and
                                // the icon is centred half a text width left of it. With centre
                                // 200, text 100 px wide and a 32 px icon, the text centres at
                                // 219.2 and the icon spans 134 to 166.
                                canvas.drawText(text_strings.get(0), compXCenter + icon.getWidth() * 0.6f, compYCenter + complication1LongTextPaint.getTextSize() * 0.36f, complication1LongTextPaint);
                                canvas.drawBitmap(icon, (compXCenter - complication1LongTextPaint.measureText(text_strings.get(0)) / 2f) - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, weatherBitmapPaint);

                            } else {
                                // The != compares references. It works because setLongText adds
                                // the literal "" for an empty line, and equal string literals
                                // share one instance, while non-empty lines are built by
                                // concatenation at run time.
                                if (text_strings.get(1) != "") {  //2 lines

                                    resetTextPaint(complication1LongTextPaint, 80, 16);
                                    resizePaintTextSize(text_strings.get(0), compWidth, complication1LongTextPaint);
                                    resizePaintTextSize(text_strings.get(1), compWidth, complication1LongTextPaint);
                                    // Two lines sit 0.2 text sizes above and 0.8 below the slot
                                    // centre, e.g. 4 px and 16 px for 20 px text.
                                    canvas.drawText(text_strings.get(0), compXCenter, compYCenter - complication1LongTextPaint.getTextSize() * 0.2f, complication1LongTextPaint);
                                    canvas.drawText(text_strings.get(1), compXCenter, compYCenter + complication1LongTextPaint.getTextSize() * 0.8f, complication1LongTextPaint);

                                } else {

                                    resetTextPaint(complication1LongTextPaint, 80, 16);
                                    resizePaintTextSize(text_strings.get(0), compWidth, complication1LongTextPaint);
                                    canvas.drawText(text_strings.get(0), compXCenter, compYCenter + complication1LongTextPaint.getTextSize() * 0.35f, complication1LongTextPaint);
                                }
                            }

                        }
                    } else if (value != -1) {
                        // A stored value of exactly −1 can't be told apart from a missing value
                        // and goes to the short-text branch instead.
                        if (drawAmbient) {
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(digitalColorPlateBitmap, canvas.getWidth() / 2 - digitalColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        // The bar is drawn only on API 21 and later; the text below is drawn on
                        // all versions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float range_placeholder = -1, value_placeholder = -1;
                            // Both branches give range_max − range_min, e.g. min −10 and max 30
                            // give 40. Equal bounds make the division below yield infinity or NaN.
                            if (range_min < 0) {
                                range_placeholder = range_max + (-1 * range_min);
                            } else range_placeholder = range_max - range_min;

                            // The fill counts from the minimum. A value below the minimum
                            // becomes 0, so only the empty track shows.
                            if (value < range_min) {
                                value_placeholder = value + (-1 * value);
                            } else value_placeholder = value - range_min;

                            // The fill length is the value's offset from the minimum in pixels:
                            // width 200, range 0 to 100 and value 25 give 200 / 100 × 25 = 50 px.
                            // A value above the maximum gives a fill longer than the track.
                            float active_slice = (compWidth / range_placeholder) * value_placeholder;

                            // The white full-width track is left out in ambient so only the filled
                            // part shows. The bar sits 0.30 slot heights below the centre, 12 px
                            // for a 40 px slot.
                            if (!drawAmbient) {
                                canvas.drawLine(compXCenter - compWidth / 2f, compYCenter + 0.30f * compHeight, compXCenter + compWidth / 2f, compYCenter + 0.30f * compHeight, compRangedValue1Paint);
                            }
                            canvas.drawLine(compXCenter - compWidth / 2f, compYCenter + 0.30f * compHeight, compXCenter - compWidth / 2f + active_slice, compYCenter + 0.30f * compHeight, compRangedValue2Paint);
                        }
                        // The icon file is decoded a second time here when the data says it has
                        // one.
                        if (hasIcon) {
                            icon = getIcon(comp_id);
                        }
                        // With an icon, the text baseline sits just below the centre, and the icon
                        // spans from 0.8 of its height above the centre to 0.2 below, both above
                        // the bar.
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight * 0.7f, true);
                            resetTextPaint(complicationText1Paint, 80, 16);
                            resizePaintTextSize(text1, compWidth - icon.getWidth(), complicationText1Paint);
                            canvas.drawText(text1, compXCenter + icon.getWidth() * 0.55f, compYCenter + complicationText1Paint.getTextSize() * 0.07f, complicationText1Paint);
                            canvas.drawBitmap(icon, compXCenter - complicationText1Paint.measureText(text1) * 0.55f - icon.getWidth() / 2, compYCenter - icon.getHeight() * 0.8f, weatherBitmapPaint);
                        } else {
                            resetTextPaint(complicationText1Paint, 80, 16);
                            resizePaintTextSize(text1 + " " + text2, compWidth, complicationText1Paint);
                            canvas.drawText(text1 + " " + text2, compXCenter, compYCenter + complicationText1Paint.getTextSize() * 0.07f, complicationText1Paint);
                        }
                    } else if (text1.length() >= 1) {
                        if (drawAmbient) {
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() / 2 - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(digitalColorPlateBitmap, canvas.getWidth() / 2 - digitalColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.49609375f - digitalColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        // Plain short text uses digitalHourPaint, shrunk to fit; the next
                        // resizePaintTextSize or setPaintTextSizes call restores its size.
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight, true);
                            resizePaintTextSize(text1, compWidth - icon.getWidth(), digitalHourPaint);
                            canvas.drawText(text1, compXCenter + icon.getWidth() * 0.6f, compYCenter + digitalHourPaint.getTextSize() * 0.36f, digitalHourPaint);
                            canvas.drawBitmap(icon, compXCenter - digitalHourPaint.measureText(text1) / 2 - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, weatherBitmapPaint);
                        } else {
                            resizePaintTextSize(text1 + " " + text2, compWidth, digitalHourPaint);
                            canvas.drawText(text1 + " " + text2, compXCenter, compYCenter + digitalHourPaint.getTextSize() * 0.36f, digitalHourPaint);
                        }

                    }
                }
                break;

            case COMPLICATION_DATE:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {

                        // dateString1 is rebuilt from DateFormatter every frame, and the text is
                        // centred 0.4 text sizes below the slot centre.
                        setDateStrings();

                        canvas.drawText(dateString1, compXCenter, compYCenter + datePaint.getTextSize() * 0.4f, datePaint);
                    }
                } else {

                    String unformatted_compdata = sharedPrefs.getString("COMPLICATION_DATE_DATA", "");
                    String[] data_array = unformatted_compdata.split("_");


                    // Only the flags and texts are parsed for this slot, so value stays −1 and it
                    // never draws a ranged bar.
                    if (data_array.length >= 7) {
                        hasIcon = Boolean.parseBoolean(data_array[0]);
                        hasLongText = Boolean.parseBoolean(data_array[6]);
                        text1 = data_array[1];
                        text2 = data_array[2];
                    }
                    if (hasIcon) {
                        icon = getIcon(comp_id);
                    }
                    if (hasLongText) {
                        String shortText;
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight, true);
                            // Long text is truncated rather than wrapped. With an icon, more than
                            // 20 characters become the first 18 plus "...", so a 25-character text
                            // becomes 21; without an icon the limits are 22 and 20.
                            if (text1.length() > 20) {
                                shortText = text1.substring(0, 18) + "...";
                            } else shortText = text1.substring(0, text1.length());
                            resetTextPaint(complicationText2Paint, 80, 16);
                            resizePaintTextSize(shortText, compWidth - icon.getWidth(), complicationText2Paint);
                            canvas.drawText(shortText, compXCenter + icon.getWidth() * 0.5f, compYCenter + complicationText2Paint.getTextSize() * 0.36f, complicationText2Paint);
                            // The icon here takes the TEXT2 color through watchBitmapPaint,
                            // matching the date text.
                            canvas.drawBitmap(icon, (compXCenter - complicationText2Paint.measureText(shortText) * 0.5f) - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, watchBitmapPaint);

                        } else {
                            if (text1.length() > 22) {
                                shortText = text1.substring(0, 20) + "...";
                            } else shortText = text1.substring(0, text1.length());
                            resetTextPaint(complicationText2Paint, 80, 16);
                            resizePaintTextSize(shortText, compWidth, complicationText2Paint);
                            canvas.drawText(shortText, compXCenter, compYCenter + complicationText2Paint.getTextSize() * 0.36f, complicationText2Paint);
                        }

                    } else if (text1.length() >= 1) {
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight, true);
                            // datePaint is shrunk to the width left beside the icon. With text 100
                            // px wide and a 24 px icon, the text centres at x + 14.4 and the icon
                            // spans x − 72 to x − 48.
                            resizePaintTextSize(text1, compWidth - icon.getWidth(), datePaint);
                            canvas.drawText(text1, compXCenter + icon.getWidth() * 0.6f, compYCenter + datePaint.getTextSize() * 0.36f, datePaint);
                            canvas.drawBitmap(icon, compXCenter - datePaint.measureText(text1) * 0.6f - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, watchBitmapPaint);
                        } else {
                            resizePaintTextSize(text1 + " " + text2, compWidth, datePaint);
                            canvas.drawText(text1 + " " + text2, compXCenter, compYCenter + datePaint.getTextSize() * 0.36f, datePaint);
                        }
                    }
                }

                break;

            case COMPLICATION_WATCH:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    if (sharedPrefs.getBoolean("isWatchSwitch", false)) {

                        // The watch battery sits on the left: on a 400 px face the icon centre is
                        // 113.1, 243.75 and the text centre is x 158.1 with baseline 252.8. The
                        // text y is taken from the width, which matches the height only because
                        // the canvas is square.
                        watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.609375);
                        watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.632);
                        batteryIcon_xOffset = (float) (canvas.getWidth() * 0.2828125);
                        batteryText_xOffset = (float) (canvas.getWidth() * 0.3953125);
                        // Battery strings come straight from preferences, defaulting to "100%".
                        canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, watchBatteryTextPaint);
                        canvas.drawBitmap(watchIconBitmap, batteryIcon_xOffset - watchIconBitmap.getWidth() / 2, watchBatteryIcon_yOffset - watchIconBitmap.getHeight() / 2, watchBitmapPaint);
                    }
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {


                        phoneBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.609375);
                        phoneBatteryText_yOffset = (float) (canvas.getWidth() * 0.632);
                        // The phone indicator mirrors the watch one: icon centre x 286.9 and text
                        // centre x 246 on a 400 px face.
                        batteryIcon_xOffset = (float) (canvas.getWidth() * 0.7171875);
                        batteryText_xOffset = (float) (canvas.getWidth() * 0.615);
                        canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), batteryText_xOffset, phoneBatteryText_yOffset, phoneBatteryTextPaint);
                        canvas.drawBitmap(phoneIconBitmap, batteryIcon_xOffset - phoneIconBitmap.getWidth() / 2, phoneBatteryIcon_yOffset - phoneIconBitmap.getHeight() / 2, phoneBitmapPaint);
                    }
                } else {

                    String unformatted_compdata = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "");
                    String[] data_array = unformatted_compdata.split("_");


                    // Like the date slot, only flags and texts are parsed here, so no ranged bar
                    // is drawn.
                    if (data_array.length >= 7) {
                        hasIcon = Boolean.parseBoolean(data_array[0]);
                        hasLongText = Boolean.parseBoolean(data_array[6]);
                        text1 = data_array[1];
                        text2 = data_array[2];
                    }
                    if (hasIcon) {
                        icon = getIcon(comp_id);
                    }
                    // The same truncation rules as the date slot apply; short text uses
                    // phoneBatteryTextPaint, whose color comes from TEXT2.
                    if (hasLongText) {
                        String shortText;
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight, true);
                            if (text1.length() > 20) {
                                shortText = text1.substring(0, 18) + "...";
                            } else shortText = text1.substring(0, text1.length());
                            resetTextPaint(complicationText2Paint, 80, 16);
                            resizePaintTextSize(shortText, compWidth - icon.getWidth(), complicationText2Paint);
                            canvas.drawText(shortText, compXCenter + icon.getWidth() * 0.5f, compYCenter + complicationText2Paint.getTextSize() * 0.36f, complicationText2Paint);
                            canvas.drawBitmap(icon, (compXCenter - complicationText2Paint.measureText(shortText) * 0.5f) - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, watchBitmapPaint);

                        } else {
                            if (text1.length() > 22) {
                                shortText = text1.substring(0, 20) + "...";
                            } else shortText = text1.substring(0, text1.length());
                            resetTextPaint(complicationText2Paint, 80, 16);
                            resizePaintTextSize(shortText, compWidth, complicationText2Paint);
                            canvas.drawText(shortText, compXCenter, compYCenter + complicationText2Paint.getTextSize() * 0.36f, complicationText2Paint);
                        }

                    } else if (text1.length() >= 1) {
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight, true);
                            resizePaintTextSize(text1, compWidth - icon.getWidth(), phoneBatteryTextPaint);
                            canvas.drawText(text1, compXCenter + icon.getWidth() * 0.6f, compYCenter + phoneBatteryTextPaint.getTextSize() * 0.36f, phoneBatteryTextPaint);
                            canvas.drawBitmap(icon, compXCenter - phoneBatteryTextPaint.measureText(text1) * 0.6f - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, watchBitmapPaint);
                        } else {
                            resizePaintTextSize(text1 + " " + text2, compWidth, phoneBatteryTextPaint);
                            canvas.drawText(text1 + " " + text2, compXCenter, compYCenter + phoneBatteryTextPaint.getTextSize() * 0.36f, phoneBatteryTextPaint);
                        }
                    }
                }
                break;

            case COMPLICATION_WEATHER:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
                    if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        if (drawAmbient) {
                            canvas.drawBitmap(weatherAmbientPlateBitmap, canvas.getWidth() / 2 - weatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(weatherPlateBitmap, canvas.getWidth() / 2 - weatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(weatherColorPlateBitmap, canvas.getWidth() / 2 - weatherColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        // On a 400 px face the icon centre is about 175, 116.25 and the
                        // temperature text centres at x 229.4 with baseline 126.9, so the icon
                        // sits left of the text within the weather plate.
                        mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.290625) - weatherIconBitmap.getHeight() / 2;
                        mYOffset_weatherText = (float) (canvas.getHeight() * 0.3171875);
                        mXOffset_weatherIcon = (float) (canvas.getWidth() * 0.4375) - weatherIconBitmap.getWidth() / 2;
                        mXOffset_weatherText = (float) (canvas.getWidth() * 0.5734375);
                        // currentTemp is built by setTemp in the unit chosen by "isCelciusRadio".
                        canvas.drawText(currentTemp, mXOffset_weatherText, mYOffset_weatherText, weatherTextPaint);
                        canvas.drawBitmap(weatherIconBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
                    }
                } else {

                    String unformatted_compdata = sharedPrefs.getString("COMPLICATION_WEATHER_DATA", "");
                    String[] data_array = unformatted_compdata.split("_");


                    if (data_array.length >= 7) {
                        hasIcon = Boolean.parseBoolean(data_array[0]);
                        hasLongText = Boolean.parseBoolean(data_array[6]);
                        text1 = data_array[1];
                        text2 = data_array[2];
                        value = Float.parseFloat(data_array[3]);
                        range_min = Float.parseFloat(data_array[4]);
                        range_max = Float.parseFloat(data_array[5]);
                    }

                    if (hasIcon) {
                        icon = getIcon(comp_id);
                    }
                    if (text1.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        if (drawAmbient) {
                            canvas.drawBitmap(weatherAmbientPlateBitmap, canvas.getWidth() / 2 - weatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(weatherPlateBitmap, canvas.getWidth() / 2 - weatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(weatherColorPlateBitmap, canvas.getWidth() / 2 - weatherColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight * 1f, true);
                            if (drawAmbient) {
                                canvas.drawBitmap(icon, compXCenter - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(icon, compXCenter - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (text1.equals("TYPE-ICON") && icon != null) {
                        if (drawAmbient) {

                            canvas.drawBitmap(weatherAmbientPlateBitmap, canvas.getWidth() / 2 - weatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(weatherPlateBitmap, canvas.getWidth() / 2 - weatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(weatherColorPlateBitmap, canvas.getWidth() / 2 - weatherColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight * 1f, true);
                            canvas.drawBitmap(icon, compXCenter - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (hasLongText) {
                        if (text1.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(weatherAmbientPlateBitmap, canvas.getWidth() / 2 - weatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                            } else {
                                canvas.drawBitmap(weatherPlateBitmap, canvas.getWidth() / 2 - weatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                    canvas.drawBitmap(weatherColorPlateBitmap, canvas.getWidth() / 2 - weatherColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                                }
                            }

                            // The weather and step slots are narrower, so long text wraps at 14
                            // characters here instead of 22.
                            ArrayList<String> text_strings = setLongText(text1, 14);

                            complication1LongTextPaint.setTextAlign(Paint.Align.CENTER);

                            if (icon != null) {
                                icon = scaleBitmap(icon, compHeight * 0.8f, true);

                                resetTextPaint(complication1LongTextPaint, 80, 16);
                                resizePaintTextSize(text_strings.get(0), compWidth, complication1LongTextPaint);
                                canvas.drawText(text_strings.get(0), compXCenter + icon.getWidth() * 0.6f, compYCenter + complication1LongTextPaint.getTextSize() * 0.36f, complication1LongTextPaint);
                                canvas.drawBitmap(icon, (compXCenter - complication1LongTextPaint.measureText(text_strings.get(0)) / 2f) - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, weatherBitmapPaint);

                            } else {
                                if (text_strings.get(1) != "") {  //2 lines

                                    resetTextPaint(complication1LongTextPaint, 80, 16);
                                    resizePaintTextSize(text_strings.get(0), compWidth, complication1LongTextPaint);
                                    resizePaintTextSize(text_strings.get(1), compWidth, complication1LongTextPaint);
                                    // Two lines sit 0.1 text sizes above and 0.7 below the centre
                                    // in this slot.
                                    canvas.drawText(text_strings.get(0), compXCenter, compYCenter - complication1LongTextPaint.getTextSize() * 0.1f, complication1LongTextPaint);
                                    canvas.drawText(text_strings.get(1), compXCenter, compYCenter + complication1LongTextPaint.getTextSize() * 0.7f, complication1LongTextPaint);

                                } else {

                                    resetTextPaint(complication1LongTextPaint, 80, 16);
                                    resizePaintTextSize(text_strings.get(0), compWidth, complication1LongTextPaint);
                                    canvas.drawText(text_strings.get(0), compXCenter, compYCenter + complication1LongTextPaint.getTextSize() * 0.35f, complication1LongTextPaint);
                                }
                            }

                        }
                    } else if (value != -1) {

                        if (drawAmbient) {
                            canvas.drawBitmap(weatherAmbientPlateBitmap, canvas.getWidth() / 2 - weatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(weatherPlateBitmap, canvas.getWidth() / 2 - weatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(weatherColorPlateBitmap, canvas.getWidth() / 2 - weatherColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float range_placeholder = -1, value_placeholder = -1;
                            if (range_min < 0) {
                                range_placeholder = range_max + (-1 * range_min);
                            } else range_placeholder = range_max - range_min;

                            if (value < range_min) {
                                value_placeholder = value + (-1 * value);
                            } else value_placeholder = value - range_min;


                            float active_slice = (compWidth / range_placeholder) * value_placeholder;
                            if (!drawAmbient) {
                                // In this slot the bar runs 0.33 slot heights above the centre,
                                // about 9.2 px for a 28 px slot, and the text goes below it.
                                canvas.drawLine(compXCenter - compWidth / 2f, compYCenter - 0.33f * compHeight, compXCenter + compWidth / 2f, compYCenter - 0.33f * compHeight, compRangedValue1Paint);
                            }
                            canvas.drawLine(compXCenter - compWidth / 2f, compYCenter - 0.33f * compHeight, compXCenter - compWidth / 2f + active_slice, compYCenter - 0.33f * compHeight, compRangedValue2Paint);
                        }

                        if (hasIcon) {
                            icon = getIcon(comp_id);
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight * 0.7f, true);
                            resetTextPaint(complicationText1Paint, 80, 16);
                            resizePaintTextSize(text1, compWidth - icon.getWidth(), complicationText1Paint);
                            // The text baseline sits 0.8 text sizes below the centre and the icon
                            // top 0.06 icon heights above it, both under the bar.
                            canvas.drawText(text1, compXCenter + icon.getWidth() * 0.55f, compYCenter + complicationText1Paint.getTextSize() * 0.8f, complicationText1Paint);
                            canvas.drawBitmap(icon, compXCenter - complicationText1Paint.measureText(text1) * 0.55f - icon.getWidth() / 2, compYCenter - icon.getHeight() * 0.06f, weatherBitmapPaint);
                        } else {
                            resetTextPaint(complicationText1Paint, 80, 16);
                            resizePaintTextSize(text1 + " " + text2, compWidth, complicationText1Paint);
                            canvas.drawText(text1 + " " + text2, compXCenter, compYCenter + complicationText1Paint.getTextSize() * 0.7f, complicationText1Paint);
                        }
                    } else if (text1.length() >= 1) {
                        if (drawAmbient) {
                            canvas.drawBitmap(weatherAmbientPlateBitmap, canvas.getWidth() / 2 - weatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(weatherPlateBitmap, canvas.getWidth() / 2 - weatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(weatherColorPlateBitmap, canvas.getWidth() / 2 - weatherColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.2890625f - weatherColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight, true);
                            // weatherTextPaint is shrunk to the width left beside the icon;
                            // setPaintTextSizes restores it on the next fit.
                            resizePaintTextSize(text1, compWidth - icon.getWidth(), weatherTextPaint);
                            canvas.drawText(text1, compXCenter + icon.getWidth() * 0.6f, compYCenter + weatherTextPaint.getTextSize() * 0.36f, weatherTextPaint);
                            canvas.drawBitmap(icon, compXCenter - weatherTextPaint.measureText(text1) * 0.6f - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, weatherBitmapPaint);

                        } else {
                            resizePaintTextSize(text1 + " " + text2, compWidth, weatherTextPaint);
                            canvas.drawText(text1 + " " + text2, compXCenter, compYCenter + weatherTextPaint.getTextSize() * 0.36f, weatherTextPaint);
                        }
                    }
                }
                break;

            case COMPLICATION_STEP:
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    if (sharedPrefs.getBoolean("isStepSwitch", false)) {
                        if (drawAmbient) {
                            canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(stepColorPlateBitmap, canvas.getWidth() / 2 - stepColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        // The step count is read from "stepsTotal" each frame and formatted with
                        // locale grouping, e.g. 12345 → "12,345" in an English locale.
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);

                        String outputString = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

                        // The text centres 0.6 icon widths right of the slot centre, and the
                        // icon's right edge lands 0.1 icon widths left of the text's left edge.
                        canvas.drawText(outputString, compXCenterArray.get(comp_id) + stepCounterBitmap.getWidth() * 0.6f, compYCenterArray.get(comp_id) + stepTextPaint.getTextSize() * 0.4f, stepTextPaint);
                        canvas.drawBitmap(stepCounterBitmap, compXCenterArray.get(comp_id) - stepTextPaint.measureText(outputString) / 2 - stepCounterBitmap.getWidth() * 0.6f, compYCenterArray.get(comp_id) - stepCounterBitmap.getHeight() * 0.5f, weatherBitmapPaint);
                    }
                } else {

                    String unformatted_compdata = sharedPrefs.getString("COMPLICATION_STEP_DATA", "");
                    String[] data_array = unformatted_compdata.split("_");


                    if (data_array.length >= 7) {
                        hasIcon = Boolean.parseBoolean(data_array[0]);
                        hasLongText = Boolean.parseBoolean(data_array[6]);
                        text1 = data_array[1];
                        text2 = data_array[2];
                        value = Float.parseFloat(data_array[3]);
                        range_min = Float.parseFloat(data_array[4]);
                        range_max = Float.parseFloat(data_array[5]);
                    }

                    if (hasIcon) {
                        icon = getIcon(comp_id);
                    }
                    if (text1.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        if (drawAmbient) {
                            canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(stepColorPlateBitmap, canvas.getWidth() / 2 - stepColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight * 1f, true);
                            if (drawAmbient) {
                                canvas.drawBitmap(icon, compXCenter - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(icon, compXCenter - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (text1.equals("TYPE-ICON") && icon != null) {
                        if (drawAmbient) {
                            canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(stepColorPlateBitmap, canvas.getWidth() / 2 - stepColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight * 1f, true);
                            canvas.drawBitmap(icon, compXCenter - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (hasLongText) {
                        if (text1.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                            } else {
                                canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                    canvas.drawBitmap(stepColorPlateBitmap, canvas.getWidth() / 2 - stepColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                                }
                            }

                            ArrayList<String> text_strings = setLongText(text1, 14);

                            complication1LongTextPaint.setTextAlign(Paint.Align.CENTER);

                            if (icon != null) {
                                icon = scaleBitmap(icon, compHeight * 0.8f, true);

                                resetTextPaint(complication1LongTextPaint, 80, 16);
                                resizePaintTextSize(text_strings.get(0), compWidth, complication1LongTextPaint);
                                canvas.drawText(text_strings.get(0), compXCenter + icon.getWidth() * 0.6f, compYCenter + complication1LongTextPaint.getTextSize() * 0.36f, complication1LongTextPaint);
                                canvas.drawBitmap(icon, (compXCenter - complication1LongTextPaint.measureText(text_strings.get(0)) / 2f) - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, weatherBitmapPaint);

                            } else {
                                if (text_strings.get(1) != "") {  //2 lines

                                    resetTextPaint(complication1LongTextPaint, 80, 16);
                                    resizePaintTextSize(text_strings.get(0), compWidth, complication1LongTextPaint);
                                    resizePaintTextSize(text_strings.get(1), compWidth, complication1LongTextPaint);
                                    canvas.drawText(text_strings.get(0), compXCenter, compYCenter - complication1LongTextPaint.getTextSize() * 0.1f, complication1LongTextPaint);
                                    canvas.drawText(text_strings.get(1), compXCenter, compYCenter + complication1LongTextPaint.getTextSize() * 0.7f, complication1LongTextPaint);

                                } else {

                                    resetTextPaint(complication1LongTextPaint, 80, 16);
                                    resizePaintTextSize(text_strings.get(0), compWidth, complication1LongTextPaint);
                                    canvas.drawText(text_strings.get(0), compXCenter, compYCenter + complication1LongTextPaint.getTextSize() * 0.35f, complication1LongTextPaint);
                                }
                            }

                        }
                    } else if (value != -1) {

                        if (drawAmbient) {
                            canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(stepColorPlateBitmap, canvas.getWidth() / 2 - stepColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float range_placeholder = -1, value_placeholder = -1;
                            if (range_min < 0) {
                                range_placeholder = range_max + (-1 * range_min);
                            } else range_placeholder = range_max - range_min;

                            if (value < range_min) {
                                value_placeholder = value + (-1 * value);
                            } else value_placeholder = value - range_min;


                            float active_slice = (compWidth / range_placeholder) * value_placeholder;
                            if (!drawAmbient) {
                                // Step bars sit 0.4 slot heights below the centre, 9.6 px for a 24
                                // px slot.
                                canvas.drawLine(compXCenter - compWidth / 2f, compYCenter + 0.4f * compHeight, compXCenter + compWidth / 2f, compYCenter + 0.4f * compHeight, compRangedValue1Paint);
                            }
                            canvas.drawLine(compXCenter - compWidth / 2f, compYCenter + 0.4f * compHeight, compXCenter - compWidth / 2f + active_slice, compYCenter + 0.4f * compHeight, compRangedValue2Paint);
                        }

                        if (hasIcon) {
                            icon = getIcon(comp_id);
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight * 0.7f, true);
                            resetTextPaint(complicationText1Paint, 80, 16);
                            resizePaintTextSize(text1, compWidth - icon.getWidth(), complicationText1Paint);
                            canvas.drawText(text1, compXCenter + icon.getWidth() * 0.55f, compYCenter + complicationText1Paint.getTextSize() * 0.07f, complicationText1Paint);
                            canvas.drawBitmap(icon, compXCenter - complicationText1Paint.measureText(text1) * 0.55f - icon.getWidth() / 2, compYCenter - icon.getHeight() * 0.8f, weatherBitmapPaint);
                        } else {
                            resetTextPaint(complicationText1Paint, 80, 16);
                            resizePaintTextSize(text1 + " " + text2, compWidth, complicationText1Paint);
                            canvas.drawText(text1 + " " + text2, compXCenter, compYCenter + complicationText1Paint.getTextSize() * 0.07f, complicationText1Paint);
                        }
                    } else if (text1.length() >= 1) {
                        if (drawAmbient) {
                            canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepAmbientPlateBitmap.getHeight() / 2, ambientCirclePaint);
                        } else {
                            canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isBackground2Switch", false)) {
                                canvas.drawBitmap(stepColorPlateBitmap, canvas.getWidth() / 2 - stepColorPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.7015625f - stepColorPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                            }
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, compHeight, true);
                            // Short text here uses stepTextPaint, which setPaintTextSizes restores
                            // before the next fit.
                            resizePaintTextSize(text1, compWidth - icon.getWidth(), stepTextPaint);
                            canvas.drawText(text1, compXCenter + icon.getWidth() * 0.6f, compYCenter + stepTextPaint.getTextSize() * 0.36f, stepTextPaint);
                            canvas.drawBitmap(icon, compXCenter - stepTextPaint.measureText(text1) * 0.6f - icon.getWidth() / 2, compYCenter - icon.getHeight() / 2, weatherBitmapPaint);

                        } else {
                            resizePaintTextSize(text1 + " " + text2, compWidth, stepTextPaint);
                            canvas.drawText(text1 + " " + text2, compXCenter, compYCenter + stepTextPaint.getTextSize() * 0.36f, stepTextPaint);
                        }
                    }
                }
                break;

        }
    }

    /**
     * Returns the lesser of two ints, or width on a tie.
     */
    private int smaller(int width, int height) {
        if (width > height) {
            return height;
        } else return width;
    }


    /**
     * The size depends only on new_size and screenWidth, scaled against a 300 px base: on a 400 px
     * face 16 becomes 21.33, and original_size plays no part. Before scaleAllImages sets
     * screenWidth the scale is 0.
     */
    private synchronized void resetTextPaint(Paint paint, int original_size, int new_size) {
        float temp_width = 300;
        float temp_scale = screenWidth / temp_width;
        paint.setTextSize(new_size * temp_scale);
    }

    /**
     * Greedy word wrap into exactly three lines, with "" for unused ones, when text1 is non-empty,
     * and an empty list otherwise, so callers check the length first. A line's first word is
     * always taken, even if too long; later words join while line length + word length ≤ limit,
     * the joining space not counted. Words left after three lines are dropped. Limit 14, "Partly
     * cloudy with rain later" gives "Partly cloudy", "with rain later" (15 characters, as 9 + 5 =
     * 14), "".
     */
    private ArrayList<String> setLongText(String text1, int lines_lengths) {

        ArrayList<String> text_strings = new ArrayList<>(Arrays.asList(text1.split(" ")));  //separate each word and save in string array
        ArrayList<String> textLine_string = new ArrayList<>();
        String line_string = "";

        if (text1.length() >= 1) {

            for (int j = 0; j < 3; j++) {   //3 lines
                line_string = "";
                ArrayList<Integer> placed_indices = new ArrayList<>();

                if (text_strings.size() >= 1) {  //ensure that the array is not empty
                    // Once a word doesn't fit, ready stays false for the rest of the line, so a
                    // later short word can't jump ahead of it.
                    boolean ready = true;
                    for (int i = 0; i < text_strings.size(); i++) {
                        // each pass of this loop builds one line of text, starting with the first remaining word
                        if (line_string.length() == 0) {
                            line_string = line_string + text_strings.get(i);
                            placed_indices.add(i);
                        } else if ((line_string.length() + text_strings.get(i).length()) <= lines_lengths && ready) {
                            line_string = line_string + " " + text_strings.get(i);
                            placed_indices.add(i);
                        } else {
                            ready = false;
                        }
                    }

                    if (placed_indices.size() >= 1) {
                        Collections.reverse(placed_indices);  //start from the back to remove indices correctly
                        for (Integer integer : placed_indices) {   //remove words already placed in line_string
                            text_strings.remove(integer.intValue());  //need to input "exact" int
                        }
                    }
                }
                if (line_string.length() >= 1) {
                    textLine_string.add(line_string);
                } else {
                    textLine_string.add("");
                }


            } //for

        }

        return textLine_string;
    }



    /**
     * True outside ambient; in ambient only while "isDrawCompsSwitch" (default true) is on.
     */
    private boolean drawComps() {
        return !sharedPrefs.getBoolean("inAmbientMode",false) || sharedPrefs.getBoolean("isDrawCompsSwitch",true);
    }

    /**
     * Draws all five slots in a fixed order, each painting over the earlier ones where they
     * overlap.
     */
    private void drawDigital(Canvas canvas, long now) {
        drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);
        drawComplications(COMPLICATION_DATE, null, null, null, canvas);
        drawComplications(COMPLICATION_WATCH, null, null, null, canvas);
        drawComplications(COMPLICATION_WEATHER, null, null, null, canvas);
        drawComplications(COMPLICATION_STEP, null, null, null, canvas);
    }

    /**
     * The second angle includes milliseconds so the hand sweeps: 15.5 s → 93°. The hour angle adds
     * half a degree per minute and is truncated to int, so 3:45 gives 90 + 22.5 → 112°, while
     * minutes move in 6° steps. Calendar.HOUR runs 0 to 11, so noon and midnight both give 0°.
     */
    private void drawAnalog(Canvas canvas, Time time) {
        long nowTime = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(nowTime);
        //------- Seconds -------//
        // Calculate the precise angle for seconds
        float msRatio = analogCalendar.get(Calendar.MILLISECOND) / 1000f;
        float secondsAngle = (analogCalendar.get(Calendar.SECOND) + msRatio) * 6f;  //for precise second-based hand movement

        // With "isAnalogSwitch" off no hands are drawn, but the calendar is still updated.
        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int hoursRotation = analogCalendar.get(Calendar.HOUR);
            int minutesRotation = analogCalendar.get(Calendar.MINUTE);
            int hourAngle = (int) ((30 * hoursRotation) + (0.5f * minutesRotation));
            int minutesAngle = minutesRotation * 6;
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, hourAngle, minutesAngle);
                } else {
                    analogNonAmbient(canvas, hourAngle, minutesAngle, secondsAngle);
                }

            } else if (sharedPrefs.getBoolean("isAlwaysAmbient",false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, hourAngle, minutesAngle);
                } else {
                    analogNonAmbient(canvas, hourAngle, minutesAngle, secondsAngle);
                }

            } else {
                analogNonAmbient(canvas, hourAngle, minutesAngle, secondsAngle);
            }
        }

    }

    /**
     * Uses the same angle maths as drawAnalog, but its non-outline path draws only the minute
     * hand, so backgroundNonAmbient can place it between the long and short tick layers.
     */
    private void drawMinuteAnalog(Canvas canvas, Time baseTime) {
        long nowTime = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(nowTime);

        //------- Seconds -------//
        // Calculate the precise angle for seconds
        float msRatio = analogCalendar.get(Calendar.MILLISECOND) / 1000f;
        float secondsAngle = (analogCalendar.get(Calendar.SECOND) + msRatio) * 6f;  //for precise second-based hand movement

        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int hoursRotation = analogCalendar.get(Calendar.HOUR);
            int minutesRotation = analogCalendar.get(Calendar.MINUTE);
            int hourAngle = (int) ((30 * hoursRotation) + (0.5f * minutesRotation));
            int minutesAngle = minutesRotation * 6;
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, hourAngle, minutesAngle);
                } else {
                    analogMinuteNonAmbient(canvas, hourAngle, minutesAngle, secondsAngle);
                }

            } else if (sharedPrefs.getBoolean("isAlwaysAmbient",false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, hourAngle, minutesAngle);
                } else {
                    analogMinuteNonAmbient(canvas, hourAngle, minutesAngle, secondsAngle);
                }

            } else {
                analogMinuteNonAmbient(canvas, hourAngle, minutesAngle, secondsAngle);
            }
        }

    }

    /**
     * setRotate pivots about the hand's bottom-centre and postTranslate moves that point to the
     * dial centre: a 20 × 180 hand on a 400 px face turns about 10,180 and shifts by 190,20. The
     * ambient bitmaps are placed with the main bitmaps' dimensions, so both must be the same size.
     */
    private void analogAmbient(Canvas canvas, int hourAngle, int minuteAngle) {
        handHourMatrix.reset();
        handHourMatrix.setRotate(hourAngle, (hourHandBitmap.getWidth() / 2), (hourHandBitmap.getHeight() * 1));
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - (hourHandBitmap.getHeight() * 1));
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minuteAngle, (minuteHandBitmap.getWidth() / 2), (minuteHandBitmap.getHeight() * 1));
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - (minuteHandBitmap.getHeight() * 1));
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);
    }

    /**
     * Draws each hand as color layer, then offset shadow, then main bitmap. The seconds hand
     * appears only in interactive non-widget frames, and its matrices mix second-hand and shadow
     * dimensions, so those bitmaps must match in size.
     */
    private void analogNonAmbient(Canvas canvas, int hourAngle, int minuteAngle, float secondsAngle) {
        handHourMatrixShadow.reset();
        handHourMatrix.reset();

        handHourMatrixShadow.setRotate(hourAngle, (hourHandShadowBitmap.getWidth() / 2), (hourHandShadowBitmap.getHeight() * 1));
        handHourMatrix.setRotate(hourAngle, (hourHandBitmap.getWidth() / 2), (hourHandBitmap.getHeight() * 1));

        handHourMatrixShadow.postTranslate((mCenterX - hourHandShadowBitmap.getWidth() / 2) + hourShadowX, (mCenterY - (hourHandShadowBitmap.getHeight() * 1)) + hourShadowY);

        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - (hourHandBitmap.getHeight() * 1));
        // The color layer takes the hours MULTIPLY tint; the shadow then overlaps it and the main
        // hand goes on top.
        canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, clockHandBitmapPaint);

        if (!sharedPrefs.getBoolean("inAmbientMode",false) && !isWidget) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();

            handSecondMatrixShadow.setRotate(secondsAngle, (secondHandShadowBitmap.getWidth() / 2), (secondHandShadowBitmap.getHeight() * 1));
            handSecondMatrix.setRotate(secondsAngle, (secondHandBitmap.getWidth() / 2), (secondHandBitmap.getHeight() * 1));
            handSecondMatrixShadow.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2 + secondShadowX, (mCenterY - secondHandBitmap.getHeight() * 1) + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2, mCenterY - (secondHandBitmap.getHeight() * 1));
            canvas.drawBitmap(secondHandColorBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);

            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, clockHandBitmapPaint);
        }
    }

    /**
     * Uses the same three-layer drawing for the minute hand, with the minutes tint and the minute
     * shadow offsets.
     */
    private void analogMinuteNonAmbient(Canvas canvas, int hourAngle, int minuteAngle, float secondsAngle) {
        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();

        handMinuteMatrixShadow.setRotate(minuteAngle, (minuteHandShadowBitmap.getWidth() / 2), (minuteHandShadowBitmap.getHeight() * 1));
        handMinuteMatrix.setRotate(minuteAngle, (minuteHandBitmap.getWidth() / 2), (minuteHandBitmap.getHeight() * 1));

        handMinuteMatrixShadow.postTranslate((mCenterX - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX), (mCenterY - minuteHandShadowBitmap.getHeight() * 1) + minuteShadowY);

        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - (minuteHandBitmap.getHeight() * 1));
        canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, clockHandBitmapPaint);
    }

    /**
     * Becoming visible registers the time receiver (non-widget only), resets the analog calendar
     * to the device zone and rebuilds the formatters; hiding unregisters the receiver. Either way
     * the face is marked ready. A user-selected analog zone is lost until setTimeZones runs, which
     * SetupTask calls right after.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }
            analogCalendar.setTimeZone(TimeZone.getDefault());
            initFormats();
        } else if (!isWidget) {
            unregisterReceiver();
        }
        isWatchfaceReady = true;
    }

    /**
     * Listens for time zone and clock changes so the calendars and formatters are refreshed while
     * the face is visible.
     */
    public void registerReceiver() {
        if (isReceiverRegistered) return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(digitalTimeReceiver, filter);
        isReceiverRegistered = true;
    }

    public void unregisterReceiver() {
        if (!isReceiverRegistered) return;
        context.unregisterReceiver(digitalTimeReceiver);
        isReceiverRegistered = false;
    }

    /**
     * Both formatters are bound to digitalCalendar, so they format in its zone; "EEEE MMM, d"
     * yields text like "Tuesday Mar, 5" in English.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE MMM, d", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    //--------- GOOGLE API CALLBACKS -----------//
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        // Cleared on every connection.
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

    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    /**
     * Picks the unit from "isCelciusRadio" (default true) and stores the text under "temp"; commit
     * writes synchronously on the calling thread. A stored 68 shows "20°" in Celsius and "68°"
     * otherwise.
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio",true)) {
            currentTemp = tempInCelcius + "°";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * Only the first string is used, and a null first string leaves dateString1 as it was.
     */
    public void setDateStrings() {
        DateFormatter dateFormat = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 2), isAbrev);
        String[] dateStrings = dateFormat.getDateStringArray();

        if (dateStrings[0] != null) dateString1 = dateStrings[0];
    }

    /**
     * The stored "currentTemp" is taken as Fahrenheit and converted for Celsius. drawClock is
     * false while weatherIconBitmap is replaced, so a frame drawn meanwhile gets only the black
     * disc. The icon goes through scaleImage, so scale must be set first.
     */
    public void setWeather() {
        drawClock = false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        weatherIconBitmap = scaleImage(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), screenWidth, false);
        drawClock = true;
    }

    /**
     * Sends one MSG_UPDATE_TIME after "updateTime" ms; the Handler turns it into a single onDraw
     * and does not repost it.
     */
    public void updateSeconds() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime",20));
        }
    }

    /**
     * "default" means the device zone; TimeZone.getTimeZone returns GMT for an id it doesn't
     * recognize.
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
     * Removes pending posts of the refresh runnable; MSG_UPDATE_TIME messages sent by
     * updateSeconds stay queued.
     */
    public void endWatchRefresh() {
        if (mHandler != null) mHandler.removeCallbacks(refreshWatchRunnable);
    }

    public boolean isWidget() {
        return isWidget;
    }

    /**
     * Takes effect at once: the next onDraw and onVisibilityChanged follow the widget or view path
     * by this flag.
     */
    public void setWidget(boolean isWidget) {
        this.isWidget = isWidget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }

    ////----------- Sets up the watch face off the main thread -------------////
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        /**
         * Does the heavy setup off the main thread. Errors, OutOfMemoryError included, are logged
         * and swallowed, so onPostExecute still runs on whatever state was built.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError exc) {
                Log.d(TAG, "OutOfMemoryError");
                exc.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread, so the no-argument Handler binds to the main looper and every
         * onDraw from the loop runs there.
         */
        @Override
        protected void onPostExecute(Void v) {
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
            if (!isWidget) {
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Each MSG_UPDATE_TIME draws exactly one frame.
                        if (msg.what == MSG_UPDATE_TIME) onDraw();
                    }
                };
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        // Reposting from inside run keeps the loop going until endWatchRefresh
                        // removes it.
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
                    }
                };
            }
            // Runs after onVisibilityChanged, which reset the analog calendar to the device zone,
            // so the selected zones win.
            setTimeZones();
            onDraw();
            // A non-widget face draws a second frame at once and starts the loop.
            if (!isWidget) refreshWatchRunnable.run();
        }
    }

    /**
     * Null-safe; the field still points at the recycled bitmap afterwards.
     */
    private void recycleBitmap(Bitmap b){
        if(b!= null) b.recycle();
    }

    /**
     * Frees the layer, hand, plate, icon and frame bitmaps but not palletBitmap, so canvas stays
     * usable. Drawing a recycled bitmap throws, so scaleAllImages must run before the next frame
     * that draws layers.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");
        recycleBitmap(backgroundBitmap);
        recycleBitmap(background2Bitmap);
        recycleBitmap(background3Bitmap);
        recycleBitmap(backgroundCentreBitmap);
        recycleBitmap(chromeBitmap);
        recycleBitmap(chromeColorBitmap);
        recycleBitmap(ticksSmallBitmap);
        recycleBitmap(ticksLargeBitmap);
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
        recycleBitmap(digitalPlateBitmap);
        recycleBitmap(digitalColorPlateBitmap);
        recycleBitmap(digitalAmbientPlateBitmap);
        recycleBitmap(stepPlateBitmap);
        recycleBitmap(stepColorPlateBitmap);
        recycleBitmap(stepAmbientPlateBitmap);
        recycleBitmap(weatherPlateBitmap);
        recycleBitmap(weatherColorPlateBitmap);
        recycleBitmap(weatherAmbientPlateBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    private void drawNumbers(Canvas canvas) {
    }


    /**
     * Counts 0 to 4 and wraps: 3 → 4 and 4 → 0, a five-step cycle.
     */
    private int updateLongTextRefresh(int startLoop) {
        if (startLoop <= 3) {
            startLoop++;
        } else {
            startLoop = 0;
        }
        return startLoop;
    }



}
