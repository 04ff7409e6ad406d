/*
 * Drives the three ways the app appears, one after another, and saves each picture as a PNG for a
 * person to look at: the launcher preview through its activity lifecycle, a widget created on the
 * shadow widget manager, and the wallpaper engine drawn onto StartsTest's canvas holder. It reuses
 * the helpers of StartsTest and DrawWatchFaceTest and asserts nothing, so it fails only when
 * something throws.
 */
package com.peltera.watchface.galaxyglow;

import static com.peltera.watchface.galaxyglow.watchface.DrawWatchFaceTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app on Robolectric, its host here (not a test; the plain test run skips it):
 * `mvn test -Dtest=Launch`. Writes what the preview, the widget and the wallpaper show to
 * target/preview.png, target/widget.png and target/wallpaper.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * The path is relative to the working directory; the quality of 100 is ignored for PNG, which
     * is lossless.
     */
    static void save(Bitmap bitmap, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + name + ".png");
    }

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView preview = controller.get().findViewById(R.id.watch_preview);
        // The face is set up off the main thread; this runs the main looper until its first frame
        // reaches the ImageView.
        idleUntil(() -> preview.getDrawable() != null);
        // One more simulated second lets the refresh loop draw further frames before the picture
        // is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(((BitmapDrawable) preview.getDrawable()).getBitmap(), "preview");
        // Pausing ends the refresh loop and destroying tells the face it is hidden, so it stops
        // drawing before the next start.
        controller.pause().stop().destroy();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        save(StartsTest.widgetBitmap(widgets, widgets.createWidget(WatchWidgetProvider.class, R.layout.widget)), "widget");

        StartsTest.CanvasHolder holder = new StartsTest.CanvasHolder();
        // Hiding the engine removes its pending redraw; the holder's bitmap keeps the last frame
        // drawn.
        StartsTest.showWallpaper(holder).onVisibilityChanged(false);
        save(holder.bitmap, "wallpaper");
    }
}
