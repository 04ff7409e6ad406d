/*
 * Checks each way the app starts with the real face: the launcher preview, the widget and the live
 * wallpaper, plus the widget's request that refreshes the phone battery. Settings go into
 * GalaxyGlow_Prefs before or between starts, and results are read back as pixels with
 * DrawWatchFaceTest's colour tests and slot areas. The main looper runs on a paused clock, so
 * idleFor decides how many redraws happen; with the default updateTime of 20 ms, 20 ms of idling
 * gives one frame.
 */
package com.peltera.watchface.galaxyglow;

import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.RED;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.RED_HAND;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.TIME;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.WHITE;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.angle;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.assertAngle;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.count;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.hourAngle;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.hourClearOfTheMinuteHand;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.idleUntil;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.near;
import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.zoneWhereHourIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.function.IntPredicate;

/**
 * The app's three starts, each creating the real DrawWatchFace, on Robolectric's 320-pixel display.
 */
@RunWith(RobolectricTestRunner.class)
public class StartsTest {

    /**
     * The grey of the frame's ring, within the default tolerance of 40 per channel.
     */
    static final IntPredicate FRAME = near(0xffb0b0b8);
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Callers must commit before the next start or frame, since the face reads the settings as it
     * draws.
     */
    SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("GalaxyGlow_Prefs", Context.MODE_PRIVATE).edit();
    }

    /**
     * Advances the paused main-looper clock, running every task that falls due, such as the 20 ms
     * redraws.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A surface of its own for the wallpaper engine, counting the frames posted to it. */
    public static class CanvasHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Every lockCanvas wraps this same 600 by 1000 bitmap, so each frame paints over the last
         * and the bitmap holds the latest one.
         */
        public final Bitmap bitmap = Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888);
        int frames;

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Only counts posts; the canvas has already drawn into the bitmap.
            frames++;
        }
    }

    /**
     * Runs the engine through the calls a host makes, in order: the surface change builds the face
     * and draws a first frame, and turning visible draws again and starts the loop. Callers hide
     * the engine when done so the loop stops.
     */
    public static WallpaperService.Engine showWallpaper(CanvasHolder holder) {
        WallpaperService.Engine engine = Robolectric.buildService(WatchWallpaperService.class).create().get().onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 600, 1000);
        engine.onVisibilityChanged(true);
        return engine;
    }

    public static Bitmap widgetBitmap(ShadowAppWidgetManager widgets, int id) {
        // The image view that the provider's RemoteViews filled with the face's bitmap.
        ImageView view = widgets.getViewFor(id).findViewById(R.id.widget_image);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void previewShowsTheFaceAndRedrawsItWhileResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView view = controller.get().findViewById(R.id.watch_preview);
        idleUntil(() -> view.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // 320 is the display's shorter side, which MainActivity passes as the size.
        assertEquals(320, shown.getWidth());
        assertTrue(count(shown, TIME, WHITE) > 100);

        prefs().putBoolean("isDigitalSwitch", false).commit();
        // The next redraw, due within 20 ms, picks up the setting and draws into the same bitmap
        // that shown still refers to.
        idleFor(20);
        assertEquals(0, count(shown, TIME, WHITE));

        controller.pause();
        prefs().putBoolean("isDigitalSwitch", true).commit();
        // While paused no redraw is scheduled, so 100 ms later the bitmap still has no time.
        idleFor(100);
        assertEquals(0, count(shown, TIME, WHITE));
        controller.resume();
        // Resuming restarts the loop, and the next frame shows the time again.
        idleFor(20);
        assertTrue(count(shown, TIME, WHITE) > 100);
        controller.pause().stop().destroy();
    }

    @Test
    public void widgetShowsTheFaceInTheChosenFrame() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The 448-pixel widget bitmap is fitted to the display's 320: the frame's ring crosses x 303.
        Bitmap b = widgetBitmap(widgets, widgets.createWidget(WatchWidgetProvider.class, R.layout.widget));
        assertEquals(320, b.getWidth());
        assertTrue(FRAME.test(b.getPixel(303, 160)));
        // The face's numbers square at 12 o'clock.
        assertTrue(WHITE.test(b.getPixel(160, 87)));

        // Another frame choice gives a dark grey ring at the same spot.
        prefs().putInt("widgetImage", 3).commit();
        b = widgetBitmap(widgets, widgets.createWidget(WatchWidgetProvider.class, R.layout.widget));
        assertTrue(near(0xff2a2a2a, 8).test(b.getPixel(303, 160)));
    }

    @Test
    public void wallpaperDrawsTheFaceAtItsPlacementWhileVisible() {
        // An hour whose hand lies at least 60 degrees from the minute hand, so the red pixels
        // measured are the hour hand's alone.
        int hour = hourClearOfTheMinuteHand(0);
        prefs().putInt("wallpaperPlacement", 3).putString("analogTimeZoneSelectedId", zoneWhereHourIs(hour)).putInt("hoursColorPicker", RED).commit();
        CanvasHolder holder = new CanvasHolder();
        WallpaperService.Engine engine = showWallpaper(holder);
        // Cuts the 405-pixel face, centred at (300, 361), out of the wallpaper and shrinks it to
        // 320, the size whose centre at 160 angle assumes.
        Bitmap face = Bitmap.createScaledBitmap(Bitmap.createBitmap(holder.bitmap, 300 - 202, 361 - 202, 405, 405), 320, 320, true);
        assertAngle(hourAngle(hour), angle(face, RED_HAND));
        // The face is 405 pixels, its frame 599: placement 3 puts the frame's bottom at 66%. The
        // face's numbers square sits 129 pixels above its centre.
        assertTrue(FRAME.test(holder.bitmap.getPixel(300 + 250, 660 - 299)));
        assertTrue(WHITE.test(holder.bitmap.getPixel(300, 660 - 299 - 129)));
        // One simulated 20 ms interval posts exactly one more frame.
        int frames = holder.frames;
        idleFor(20);
        assertEquals(frames + 1, holder.frames);

        // Size 0 centres it on the engine's gap, moved by the home screen's scroll; placement 2 hangs it near the top.
        prefs().putInt("wallpaperSize", 0).putInt("wallpaperPlacement", 2).commit();
        // A scroll of -100 pixels moves the centre from 300 to 200; placement 2 puts the frame's
        // top at 2.5% of 1000, y 25.
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -100, 0);
        idleFor(20);
        assertTrue(FRAME.test(holder.bitmap.getPixel(200 + 250, 25 + 299)));
        assertTrue(WHITE.test(holder.bitmap.getPixel(200, 25 + 299 - 129)));

        engine.onVisibilityChanged(false);
        frames = holder.frames;
        // Once hidden the engine has no pending redraw, so no frame is posted in 100 ms.
        idleFor(100);
        assertEquals(frames, holder.frames);
    }

    @Test
    public void widgetStartRefreshesThePhoneBattery() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.createWidget(WatchWidgetProvider.class, R.layout.widget);
        // Creating the widget started RefreshService with the action "Start"; Robolectric only
        // records that, so the test replays the intent by hand.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("Start", start.getAction());
        SharedPreferences stored = app.getSharedPreferences("GalaxyGlow_Prefs", Context.MODE_PRIVATE);
        // With no battery broadcast yet nothing is stored.
        Robolectric.buildService(RefreshService.class, start).create().startCommand(0, 1);
        assertNull(stored.getString("phoneBattery", null));

        // Sticky, so registerReceiver with a null receiver returns it: a level of 114 on a scale
        // of 200 stores 114 * 100 / 200 = 57, as "57%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 114).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // Delivers the broadcast before the service asks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(RefreshService.class, start).create().startCommand(0, 1);
        assertEquals("57%", stored.getString("phoneBattery", null));

        // A stored level is no longer the default "100%": the next update asks for none.
        widgets.createWidget(WatchWidgetProvider.class, R.layout.widget);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
