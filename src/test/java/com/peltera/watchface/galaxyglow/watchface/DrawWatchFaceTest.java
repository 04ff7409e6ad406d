/*
 * Tests the face drawn at 320 pixels for the preview, slot by slot, with settings written before
 * each frame. frame builds a fresh face, runs the main looper until its setup task posts the first
 * picture, and returns a frozen copy; count, width, pixels and angle then read colours inside the
 * slot rectangles. The time tests pick fixed-offset GMT zones and hours from the current UTC time,
 * so the hands land where they can be measured. near, angle and the slot constants are shared with
 * StartsTest and Launch.
 */
package com.peltera.watchface.galaxyglow.watchface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.peltera.watchface.galaxyglow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

/**
 * The face as the preview draws it: settings in GalaxyGlow_Prefs and "data", the setup task and
 * its first frames, then the pixels of the ImageView's bitmap (320 square) where a slot is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {

    public static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;
    /**
     * Strongly blue pixels, such as the second hand or numbers coloured BLUE: blue above 150, red
     * and green below 80.
     */
    public static final IntPredicate BLUISH = c -> Color.blue(c) > 150 && Color.red(c) < 80 && Color.green(c) < 80;
    /**
     * Looser than near(RED): red above 120 with green and blue below 60, so darker reds also
     * count.
     */
    public static final IntPredicate RED_HAND = c -> Color.red(c) > 120 && Color.green(c) < 60 && Color.blue(c) < 60;
    /**
     * The dark grey of a slot's plate, within 8 per channel.
     */
    public static final IntPredicate PLATE = near(0xff303034, 8);
    /**
     * Near white: every channel above 200.
     */
    public static final IntPredicate WHITE = c -> Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200;
    // Slot areas at 320 pixels: {left, top, right, bottom}.
    public static final int[] TIME = {100, 145, 218, 177}, SECONDS = {68, 158, 99, 177}, AM_PM = {219, 158, 252, 177},
            DIGITAL = {68, 140, 252, 177}, DATE = {40, 112, 280, 134}, WEATHER = {110, 80, 210, 106},
            WATCH = {70, 184, 150, 207}, PHONE = {170, 184, 250, 207}, STEP = {90, 213, 230, 236}, FACE = {0, 0, 320, 320};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One ImageView for the whole test; frame clears it before each new face.
     */
    final ImageView imageView = new ImageView(app);
    /**
     * The face frame built last, for tests that then call its methods directly.
     */
    DrawWatchFace face;

    SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("GalaxyGlow_Prefs", Context.MODE_PRIVATE).edit();
    }

    /** A new preview face, set up off the main thread and drawn; a copy of what its ImageView shows. */
    Bitmap frame() {
        // Without clearing, idleUntil would return at once on the previous face's drawable.
        imageView.setImageDrawable(null);
        face = new DrawWatchFace(app, imageView, false, 320);
        face.createWatch();
        idleUntil(() -> imageView.getDrawable() != null);
        return shown();
    }

    /** Runs the main looper until the setup task, on a real thread, has posted its result. */
    public static void idleUntil(BooleanSupplier done) {
        // Stops after 20 seconds even if done never turns true; the caller's next cast then fails
        // instead of the test hanging.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Lets the setup thread run between idles.
            Thread.yield();
        }
    }

    Bitmap shown() {
        // A copy, because the face keeps drawing into the bitmap it shows; the copy keeps this
        // frame for later comparisons.
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    public static IntPredicate near(int colour) {
        return near(colour, 40);
    }

    public static IntPredicate near(int colour, int tolerance) {
        // The difference must be strictly below the tolerance in each channel: near(RED) accepts
        // 0xffd82710 (off by 39, 39 and 16) but not 0xffd72710.
        return c -> Math.abs(Color.red(c) - Color.red(colour)) < tolerance && Math.abs(Color.green(c) - Color.green(colour)) < tolerance
                && Math.abs(Color.blue(c) - Color.blue(colour)) < tolerance;
    }

    /**
     * The area is half-open: x runs from left to right minus one, and y likewise.
     */
    public static int count(Bitmap b, int[] area, IntPredicate colour) {
        int n = 0;
        for (int y = area[1]; y < area[3]; y++)
            for (int x = area[0]; x < area[2]; x++) if (colour.test(b.getPixel(x, y))) n++;
        return n;
    }

    /** Width of the span of matching pixels in the area. */
    static int width(Bitmap b, int[] area, IntPredicate colour) {
        // The leftmost and rightmost matching x over all rows: matches at x 100 and 117 give 18,
        // and no match gives 0.
        int min = Integer.MAX_VALUE, max = -1;
        for (int y = area[1]; y < area[3]; y++)
            for (int x = area[0]; x < area[2]; x++)
                if (colour.test(b.getPixel(x, y))) { min = Math.min(min, x); max = Math.max(max, x); }
        return max < 0 ? 0 : max - min + 1;
    }

    static int[] pixels(Bitmap b, int[] area) {
        int[] p = new int[(area[2] - area[0]) * (area[3] - area[1])];
        // Row-major with a stride of the area's width, so two areas of the same size compare pixel
        // for pixel.
        b.getPixels(p, 0, area[2] - area[0], area[0], area[1], area[2] - area[0], area[3] - area[1]);
        return p;
    }

    /** Direction, clockwise from 12 in degrees, of the matching pixels within 110 pixels of the centre. */
    public static double angle(Bitmap b, IntPredicate colour) {
        double sx = 0, sy = 0;
        for (int y = 50; y < 270; y++)
            for (int x = 50; x < 270; x++)
                if (Math.hypot(x - 160, y - 160) < 110 && colour.test(b.getPixel(x, y))) { sx += x - 160; sy += y - 160; }
        // Screen y grows downward, so -sy points up: offsets straight above the centre give 0,
        // straight right 90 and straight below 180.
        return (Math.toDegrees(Math.atan2(sx, -sy)) + 360) % 360;
    }

    static double degreesApart(double a, double b) {
        double d = Math.abs(a - b) % 360;
        // The smaller gap around the circle: 350 and 10 are 20 apart.
        return Math.min(d, 360 - d);
    }

    public static void assertAngle(double expected, double actual) {
        // Allows 8 degrees of slack.
        assertTrue("expected " + expected + " got " + actual, degreesApart(expected, actual) < 8);
    }

    /** The nth of the hours 1, 5, 7 and 11 whose hand now points at least 60 degrees from the minute hand (two always do). */
    public static int hourClearOfTheMinuteHand(int n) {
        int minute = minute();
        for (int hour : new int[]{1, 5, 7, 11})
            if (degreesApart(hour * 30 + minute / 2.0, minute * 6) >= 60 && n-- == 0) return hour;
        throw new AssertionError();
    }

    /** Waits until the sweeping second hand is 30 degrees or more from the minute hand, which is drawn over it. */
    static void waitUntilTheSecondHandIsClearOfTheMinuteHand() throws InterruptedException {
        while (degreesApart(Calendar.getInstance().get(Calendar.SECOND) * 6, minute() * 6) < 30) Thread.sleep(200);
    }

    /** The minute now in the fixed-offset zones of zoneWhereHourIs. */
    static int minute() {
        // Every zone from zoneWhereHourIs is whole hours from GMT, so its minute equals UTC's.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MINUTE);
    }

    /** The angle of the hour hand at the given hour and the current minute. */
    public static double hourAngle(int hour) {
        return hour * 30 + minute() / 2.0;
    }

    /** A fixed-offset zone in which the hour of the day is now the given one. */
    public static String zoneWhereHourIs(int hour) {
        // Wrapped into 0 to 23 even when the difference is negative: hour 14 at 20 UTC gives -6,
        // then 18.
        int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        // Offsets above 12 are written as negative, so 18 becomes "GMT-06:00"; %+03d always gives
        // a sign and two digits.
        return String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset);
    }

    @Test
    public void digitalTimeFollowsItsZoneAndThe24HourSwitch() {
        // The hands are off so they cannot cover the digital time.
        prefs().putString("digitalTimeZoneSelectedId", zoneWhereHourIs(14)).putBoolean("isAnalogSwitch", false).commit();
        Bitmap twelve = frame();
        prefs().putBoolean("isArmyTimeSwitch", true).commit();
        Bitmap army = frame();
        // "14:05" against "2:05" and "PM".
        assertTrue(width(army, TIME, WHITE) > width(twelve, TIME, WHITE) + 10);
        assertTrue(count(twelve, AM_PM, WHITE) > 20);
        assertEquals(0, count(army, AM_PM, WHITE));
        // In 24-hour mode the seconds show in the default seconds colour, near 0xff33b5e5.
        assertTrue(count(army, SECONDS, near(0xff33b5e5)) > 20);

        prefs().putBoolean("isDigitalSwitch", false).commit();
        assertEquals(0, count(frame(), DIGITAL, WHITE));
    }

    @Test
    public void handsShowTheTimeOfTheAnalogZoneInTheirColours() throws InterruptedException {
        int hour = hourClearOfTheMinuteHand(0);
        prefs().putString("analogTimeZoneSelectedId", zoneWhereHourIs(hour)).putBoolean("isDigitalSwitch", false).putBoolean("isDateSwitch", false)
                .putInt("hoursColorPicker", RED).putInt("minutesColorPicker", GREEN).putInt("secondsColorPicker", BLUE).commit();
        waitUntilTheSecondHandIsClearOfTheMinuteHand();
        Bitmap b = frame();
        assertAngle(hourAngle(hour), angle(b, RED_HAND));
        // Green pixels measure the minute hand at minute * 6 degrees.
        assertAngle(minute() * 6, angle(b, c -> Color.green(c) > 120 && Color.red(c) < 60 && Color.blue(c) < 60));
        // The second hand, in BLUE, shows in the preview.
        assertTrue(count(b, FACE, BLUISH) > 20);

        prefs().putBoolean("isAnalogSwitch", false).commit();
        b = frame();
        // With the analog switch off, neither colour appears anywhere on the face.
        assertEquals(0, count(b, FACE, near(RED)) + count(b, FACE, BLUISH));
    }

    @Test
    @Config(qualifiers = "w1000dp-h1000dp")
    public void secondsShowOnlyWhenInteractiveAndNotAWidget() {
        prefs().putBoolean("isArmyTimeSwitch", true).putInt("secondsColorPicker", BLUE).commit();
        assertTrue(count(frame(), SECONDS, BLUISH) > 20);

        DrawWatchFace widget = new DrawWatchFace(app, null, true, 320);
        widget.createWatchWidget();
        // The widget bitmap is 1.4 times the face, which sits in its middle.
        Bitmap w = Bitmap.createBitmap(widget.getWidgetBitmap(), 64, 64, 320, 320);
        assertEquals(0, count(w, FACE, BLUISH));
        assertTrue(count(w, TIME, WHITE) > 100);
        // A widget face set up through createWatch is drawn once, with no refresh loop.
        widget = new DrawWatchFace(app, null, true, 320);
        widget.createWatch();
        // This face has no ImageView, so isWatchfaceReady marks the end of setup.
        idleUntil(widget::isWatchfaceReady);
        w = Bitmap.createBitmap(widget.getWidgetBitmap(), 64, 64, 320, 320);
        assertEquals(0, count(w, FACE, BLUISH));
        assertTrue(count(w, TIME, WHITE) > 100);

        // Ambient mode with screenMode 1 hides the second hand but keeps the time.
        prefs().putBoolean("inAmbientMode", true).putInt("screenMode", 1).commit();
        Bitmap ambient = frame();
        assertEquals(0, count(ambient, FACE, BLUISH));
        assertTrue(count(ambient, TIME, WHITE) > 100);
    }

    @Test
    public void dateLineFollowsDateFormat() {
        prefs().putBoolean("isAnalogSwitch", false).commit();
        // With no dateFormat stored, these pixels are the standard line.
        int[] standard = pixels(frame(), DATE);
        assertTrue(count(shown(), DATE, WHITE) > 100);
        prefs().putInt("dateFormat", 99).commit();
        // 99 is outside DateFormatter's list and falls back to index 2, the standard pattern, so
        // both frames of the same day match pixel for pixel.
        assertArrayEquals(standard, pixels(frame(), DATE));
        prefs().putInt("dateFormat", 3).commit();
        // Index 3 is the numeric "d/M/yyyy" pattern, a different line of text.
        assertNotEquals(0, count(frame(), DATE, WHITE));
        assertFalse(Arrays.equals(standard, pixels(shown(), DATE)));

        prefs().putBoolean("isDateSwitch", false).commit();
        assertEquals(0, count(frame(), DATE, WHITE));
    }

    @Test
    public void batterySlotsShowTheStoredLevels() {
        // The watch slot shows the stored "watchBattery" text; the phone slot stays off until its
        // own switch is set.
        prefs().putBoolean("isAnalogSwitch", false).putBoolean("isWatchSwitch", true).putString("watchBattery", "57%").commit();
        Bitmap b = frame();
        assertTrue(count(b, WATCH, WHITE) > 100);
        assertEquals(0, count(b, PHONE, WHITE));

        prefs().putBoolean("isWatchSwitch", false).putBoolean("isPhoneSwitch", true).commit();
        b = frame();
        assertEquals(0, count(b, WATCH, WHITE));
        assertTrue(count(b, PHONE, WHITE) > 100);
    }

    @Test
    public void weatherShowsTheStoredReadingInTheChosenUnit() {
        // The reading comes from a separate file, "data": 59 °F with condition 800, clear.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("currentTemp", 59).putInt("weatherCondition", 800).commit();
        prefs().putBoolean("isAnalogSwitch", false).putBoolean("isWeatherSwitch", true).commit();
        Bitmap celsius = frame();
        SharedPreferences stored = app.getSharedPreferences("GalaxyGlow_Prefs", Context.MODE_PRIVATE);
        // The face writes the text it shows back as "temp": (59 - 32) * 5 / 9 = 15.
        assertEquals("15°", stored.getString("temp", null));
        assertTrue(count(celsius, WEATHER, WHITE) > 200);

        // isCelciusRadio is on when unset, as the first frame shows; false switches to Fahrenheit.
        prefs().putBoolean("isCelciusRadio", false).commit();
        Bitmap fahrenheit = frame();
        assertEquals("59°", stored.getString("temp", null));
        assertFalse(Arrays.equals(pixels(celsius, WEATHER), pixels(fahrenheit, WEATHER)));

        prefs().putBoolean("isWeatherSwitch", false).commit();
        assertEquals(0, count(frame(), WEATHER, WHITE));
    }

    @Test
    public void weatherIconFollowsTheConditionGroup() {
        // Pairs of condition id and expected icon, with the edges 299, 804 and 805 and the gap at
        // 400.
        int[][] groups = {{200, R.drawable.weather_thunderstorm}, {299, R.drawable.weather_thunderstorm}, {301, R.drawable.weather_rain},
                {500, R.drawable.weather_rain}, {601, R.drawable.weather_snow}, {741, R.drawable.weather_mist},
                {800, R.drawable.weather_clear}, {801, R.drawable.weather_clouds}, {804, R.drawable.weather_clouds},
                {805, R.drawable.weather_unknown}, {-1, R.drawable.weather_unknown}, {400, R.drawable.weather_unknown}};
        for (int[] group : groups) {
            Bitmap expected = BitmapFactory.decodeResource(app.getResources(), group[1]);
            // sameAs compares size and every pixel, so only the exact drawable passes.
            assertTrue("condition " + group[0], WeatherIcons.getWeatherIcon(group[0], app).sameAs(expected));
        }
    }

    @Test
    public void stepsShowTheStoredTotal() {
        prefs().putBoolean("isAnalogSwitch", false).putBoolean("isStepSwitch", true).putInt("stepsTotal", 7).commit();
        // One digit of 7 against the five digits of 12345, measured as span widths.
        int one = width(frame(), STEP, WHITE);
        prefs().putInt("stepsTotal", 12345).commit();
        int grouped = width(frame(), STEP, WHITE);
        assertTrue(one > 10);
        assertTrue(grouped > one + 30);

        prefs().putBoolean("isStepSwitch", false).commit();
        assertEquals(0, count(frame(), STEP, WHITE));
    }

    /** Writes a red square as the stored icon of one slot. */
    void storeIcon(String name) throws Exception {
        // The icons folder under the app's data directory; the file name carries the slot, as in
        // GalaxyGlow_COMPLICATION_STEP_icon.png.
        File folder = new File(Environment.getDataDirectory() + "/data/" + app.getPackageName() + "/icons");
        folder.mkdirs();
        Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        icon.eraseColor(RED);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "GalaxyGlow_COMPLICATION_" + name + "_icon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void complicationRecordsReplaceTheirSlots() throws Exception {
        storeIcon("DIGITAL");
        storeIcon("STEP");
        // Three slots get records: digital and step, each with a stored icon, and date with text
        // only.
        prefs().putBoolean("isAnalogSwitch", false)
                .putBoolean("isThirdPartyCompDigital", true).putString("COMPLICATION_DIGITAL_DATA", "true_TYPE-SMALL-IMAGE_x_-1_-1_-1_false")
                .putBoolean("isThirdPartyCompStep", true).putString("COMPLICATION_STEP_DATA", "true_TYPE-ICON_x_-1_-1_-1_false")
                .putBoolean("isThirdPartyCompDate", true).putString("COMPLICATION_DATE_DATA", "false_Lunch_12:30_-1_-1_-1_false")
                .commit();
        Bitmap b = frame();
        // A small image keeps its colours; an icon takes the text colour.
        assertTrue(count(b, DIGITAL, near(RED)) > 200);
        assertEquals(0, count(b, STEP, near(RED)));
        assertTrue(count(b, STEP, WHITE) > 200);
        // The date slot shows the record's text.
        assertTrue(count(b, DATE, WHITE) > 100);
        // The digital record takes the place of the time.
        assertEquals(0, count(b, TIME, WHITE));
    }

    @Test
    public void complicationRecordRules() {
        prefs().putBoolean("isAnalogSwitch", false).putBoolean("isThirdPartyCompDigital", true).putInt("secondsColorPicker", BLUE)
                .putString("COMPLICATION_DIGITAL_DATA", "false_Bat_x_50_0_100_false").commit();
        // The bar runs along the slot 0.3 heights below its centre: filled up to half, then the empty track.
        Bitmap half = frame();
        // The left half of the bar is filled in the seconds colour, BLUE.
        assertTrue(BLUISH.test(half.getPixel(100, 168)));
        // The right half is still the empty track.
        assertTrue(WHITE.test(half.getPixel(220, 168)));

        prefs().putString("COMPLICATION_DIGITAL_DATA", "false_Bat_x_-5_0_100_false").commit();
        Bitmap below = frame();
        // Only the round cap of the empty filled part shows at the left end.
        assertEquals(0, count(below, new int[]{85, 160, 240, 177}, BLUISH));
        // Where the half-filled bar was blue, the track now shows white.
        assertTrue(WHITE.test(below.getPixel(100, 168)));

        // A range that starts above zero: 75 of 50 to 100 fills half the bar in each slot that has one.
        String offset = "false_Bat_x_75_50_100_false";
        prefs().putString("COMPLICATION_DIGITAL_DATA", offset).putBoolean("isThirdPartyCompWeather", true).putString("COMPLICATION_WEATHER_DATA", offset)
                .putBoolean("isThirdPartyCompStep", true).putString("COMPLICATION_STEP_DATA", offset).commit();
        Bitmap ranged = frame();
        // Each triple is a filled x, an empty x and the bar's y, for the digital, weather and step
        // slots in turn.
        for (int[] bar : new int[][]{{100, 220, 168}, {125, 195, 85}, {120, 200, 232}}) {
            assertTrue(BLUISH.test(ranged.getPixel(bar[0], bar[2])));
            assertTrue(WHITE.test(ranged.getPixel(bar[1], bar[2])));
        }
        // Turns those two slots off so later records affect only the digital slot.
        prefs().putBoolean("isThirdPartyCompWeather", false).putBoolean("isThirdPartyCompStep", false).commit();

        // Long text wraps at 22 characters into two lines, one above and one below the centre.
        prefs().putString("COMPLICATION_DIGITAL_DATA", "false_Meeting with team at noon today_x_-1_-1_-1_true").commit();
        Bitmap wrapped = frame();
        // One band above the slot's centre and one below.
        assertTrue(count(wrapped, new int[]{80, 143, 240, 156}, WHITE) > 50);
        assertTrue(count(wrapped, new int[]{80, 161, 240, 175}, WHITE) > 50);

        // A record of fewer than seven fields draws nothing, not even the plate.
        prefs().putString("COMPLICATION_DIGITAL_DATA", "false_Bat_x_50_0_100").commit();
        Bitmap none = frame();
        assertEquals(0, count(none, DIGITAL, WHITE) + count(none, DIGITAL, PLATE));
    }

    @Test
    public void themeColoursTintTheirParts() {
        prefs().putBoolean("isAnalogSwitch", false).putBoolean("isWeatherSwitch", true).putInt("text1ColorPicker", GREEN).putInt("numberColorPicker", BLUE).commit();
        Bitmap plain = frame();
        // text1ColorPicker tints the time text.
        assertTrue(count(plain, TIME, near(GREEN)) > 100);
        assertEquals(0, count(plain, TIME, WHITE));
        // (160, 58) lies on the 12 numeral, drawn in numberColorPicker's BLUE.
        assertTrue(BLUISH.test(plain.getPixel(160, 58)));
        // The weather slot's plate at (118, 102), in its default grey.
        assertTrue(PLATE.test(plain.getPixel(118, 102)));

        prefs().putBoolean("isBackground1Switch", true).putInt("background1ColorPicker", RED)
                .putBoolean("isBackground2Switch", true).putInt("background2ColorPicker", RED).putBoolean("isNumbersSwitch", false).commit();
        Bitmap tinted = frame();
        // (220, 220) lies on the background, which turns more than 15 units redder.
        assertTrue(Color.red(tinted.getPixel(220, 220)) > Color.red(plain.getPixel(220, 220)) + 15);
        // The plate turns red as well.
        assertTrue(near(RED).test(tinted.getPixel(118, 102)));
        // With the numbers switch off, the 12 numeral is gone.
        assertFalse(BLUISH.test(tinted.getPixel(160, 58)));

        // setupOptions recolours one part for the next frame.
        prefs().putBoolean("isNumbersSwitch", true).commit();
        // setupOptions changes NUMBER_COLOR on the live face; onDraw then draws at once into the
        // shown bitmap, with no looper idling.
        face.setupOptions(DrawWatchFace.NUMBER_COLOR, RED);
        face.onDraw();
        assertTrue(near(RED).test(shown().getPixel(160, 58)));
    }

    @Test
    public void outlineAmbientDrawsInTheAmbientColour() {
        int orange = 0xffff8000;
        prefs().putBoolean("inAmbientMode", true).putInt("ambientColorPicker", orange).putInt("hoursColorPicker", RED).commit();
        Bitmap b = frame();
        // (160, 13), near the top rim, is drawn in the ambient colour.
        assertTrue(near(orange).test(b.getPixel(160, 13)));
        // Alpha is forced to opaque before comparing, so a black or a fully transparent pixel
        // passes.
        assertEquals(Color.BLACK, b.getPixel(220, 220) | 0xff000000);
        // The centre holds orange drawing, while nothing is in the hours' red.
        assertTrue(count(b, new int[]{60, 60, 260, 260}, near(orange)) > 200);
        assertEquals(0, count(b, FACE, near(RED)));
        assertTrue(count(b, TIME, near(orange)) > 100);

        // With isDrawCompsSwitch off, the time is not drawn in ambient.
        prefs().putBoolean("isDrawCompsSwitch", false).commit();
        assertEquals(0, count(frame(), TIME, near(orange)));
    }

    @Test
    public void ambientScreenModes() {
        prefs().putBoolean("isAlwaysAmbient", true).putInt("ambientColorPicker", 0xffff8000).putInt("hoursColorPicker", RED)
                .putBoolean("isDigitalSwitch", false).putBoolean("isDateSwitch", false).commit();
        // isAlwaysAmbient alone gives the orange rim.
        assertTrue(near(0xffff8000).test(frame().getPixel(160, 13)));

        // screenMode 2 removes both the orange rim and the red hour hand.
        prefs().putInt("screenMode", 2).commit();
        Bitmap gray = frame();
        assertEquals(0, count(gray, FACE, near(RED)));
        assertFalse(near(0xffff8000).test(gray.getPixel(160, 13)));

        prefs().putInt("screenMode", 1).commit();
        // screenMode 1 brings the red hour hand back.
        assertTrue(count(frame(), FACE, near(RED)) > 50);
    }

    @Test
    public void resetEverythingRebuildsTheFaceForTheWallpaperWithItsFrame() {
        // With size 0 and no wallpaperPlacement stored.
        prefs().putInt("wallpaperSize", 0).putBoolean("isAnalogSwitch", false).commit();
        frame();
        // The face must draw again after its bitmaps are freed and rebuilt.
        face.recycleAllBitmaps();
        face.resetEverything();
        face.onDraw();
        Bitmap wallpaper = Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888);
        // 300 is the gap's centre x, as drawFrame passes half the canvas width plus the scroll.
        face.setLiveWallpaper(new Canvas(wallpaper), 300);
        // Placement 2: the frame (1.48 x 320 wide) hangs 2.5% below the top, centred on the gap.
        int centreY = (int) (25 + 473.6f / 2);
        // 200 to the right falls on the frame's ring.
        assertTrue(near(0xffb0b0b8).test(wallpaper.getPixel(300 + 200, centreY)));
        // The face's dark blue background.
        assertTrue(near(0xff141c3a).test(wallpaper.getPixel(300 + 60, centreY + 60)));
        // Outside the frame the new bitmap stays transparent, since setLiveWallpaper paints
        // nothing there.
        assertEquals(0, wallpaper.getPixel(300, centreY + 300));
    }

    void changeDeviceZone(String zone) {
        // Changes the JVM's default zone and announces it as the system would; idling delivers the
        // broadcast, and onDraw redraws at once.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        shadowOf(Looper.getMainLooper()).idle();
        face.onDraw();
    }

    @Test
    public void zoneChangesMoveTheCalendarsThatFollowTheDeviceWhileVisible() {
        // TimeZone.setDefault affects the whole JVM, so the original zone is restored in finally.
        TimeZone device = TimeZone.getDefault();
        int first = hourClearOfTheMinuteHand(0), second = hourClearOfTheMinuteHand(1);
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(zoneWhereHourIs(first)));
            // The digital time keeps its own fixed zone, so only the hands should move.
            prefs().putString("digitalTimeZoneSelectedId", zoneWhereHourIs(14)).putInt("hoursColorPicker", RED).commit();
            // The digital hour's digits, which must not change.
            int[] hour = {100, 147, 140, 172};
            Bitmap before = frame();
            assertAngle(hourAngle(first), angle(before, RED_HAND));

            changeDeviceZone(zoneWhereHourIs(second));
            Bitmap after = shown();
            assertAngle(hourAngle(second), angle(after, RED_HAND));
            // The digital hour is unchanged while the hands moved.
            assertArrayEquals(pixels(before, hour), pixels(after, hour));

            face.onVisibilityChanged(false);
            // Hidden twice in a row, which must not throw.
            face.onVisibilityChanged(false);
            changeDeviceZone(zoneWhereHourIs(first));
            // Once hidden, the face misses the zone change and its hands stay at the second hour.
            assertAngle(hourAngle(second), angle(shown(), RED_HAND));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void updateSecondsDrawsOneFrameUpdateTimeLater() {
        // 500 ms between refreshes.
        prefs().putInt("updateTime", 500).commit();
        frame();
        // Stops the loop, so only updateSeconds can schedule a frame.
        face.endWatchRefresh();
        prefs().putBoolean("isDigitalSwitch", false).commit();
        face.updateSeconds();
        // At 450 ms the one frame is not yet due, so the time is still drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertTrue(count(shown(), TIME, WHITE) > 100);
        // By 550 ms that frame has run and drawn without the time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, count(shown(), TIME, WHITE));
    }

    @Test
    public void scaleBitmapFitsKeepingTheAspectRatio() {
        DrawWatchFace f = new DrawWatchFace(app, imageView, false, 320);
        // The longer side is fitted to 40: 100 by 50 becomes 40 by 20.
        Bitmap wide = f.scaleBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 40, true);
        assertEquals(40, wide.getWidth());
        assertEquals(20, wide.getHeight());
        // 10 by 20 becomes 20 by 40.
        Bitmap tall = f.scaleBitmap(Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888), 40, true);
        assertEquals(20, tall.getWidth());
        assertEquals(40, tall.getHeight());
        // A null bitmap gives null.
        assertNull(f.scaleBitmap(null, 40, true));
    }

    @Test
    public void playServicesCallbacksLog() {
        DrawWatchFace f = new DrawWatchFace(app, imageView, false, 320);
        f.onConnected(null);
        f.onConnectionSuspended(1);
        f.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DrawWatchFace")) log.append(item.msg).append('\n');
        // Each callback logs one line under the tag "DrawWatchFace", in call order.
        assertEquals("connected GoogleAPI\nsuspended GoogleAPI\nconnectionFailed GoogleAPI\n", log.toString());
    }
}
