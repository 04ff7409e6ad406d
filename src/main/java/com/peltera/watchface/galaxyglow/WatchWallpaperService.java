/*
 * Draws the face as a live wallpaper. Each engine keeps one face, rebuilt at the size the
 * surface's width allows whenever the surface changes, and runs a redraw loop on the main thread.
 * drawFrame paints black, lets the face draw, hands the canvas to setLiveWallpaper centred on the
 * home screen's scroll, then reposts itself while the engine is visible. Hiding the engine, losing
 * its surface or destroying it removes the pending redraw.
 */
package com.peltera.watchface.galaxyglow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.peltera.watchface.galaxyglow.watchface.DrawWatchFace;

/**
 * The live wallpaper: the face and its frame, redrawn every "updateTime" ms while visible.
 */
public class WatchWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WatchEngine();
    }

    private class WatchEngine extends Engine {

        /**
         * A main-looper handler, so frames are drawn on the thread that delivers the engine's
         * callbacks.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * One Runnable kept as a field, so removeCallbacks can find and drop exactly the redraw
         * that was posted.
         */
        private final Runnable drawRunnable = this::drawFrame;
        private DrawWatchFace drawWatchFace;
        private SurfaceHolder holder;
        private boolean visible;
        /**
         * The home screen's horizontal scroll in pixels; drawFrame adds it to the canvas centre,
         * so -100 on a 600-wide surface centres the face at x 200.
         */
        private float xPixels;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.holder = holder;
            if (drawWatchFace != null) drawWatchFace.onVisibilityChanged(false);
            // The frame is 1.48 times the face and fits the surface's width.
            drawWatchFace = new DrawWatchFace(WatchWallpaperService.this, null, false, (int) (width / 1.48f));
            drawWatchFace.resetEverything();
            drawWatchFace.setTimeZones();
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (drawWatchFace != null) {
                drawWatchFace.onVisibilityChanged(visible);
                // onVisibilityChanged resets the analog zone to the device's: restore a chosen one.
                drawWatchFace.setTimeZones();
            }
            if (visible) drawFrame();
            else handler.removeCallbacks(drawRunnable);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixels, int yPixels) {
            this.xPixels = xPixels;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            visible = false;
            handler.removeCallbacks(drawRunnable);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawRunnable);
            if (drawWatchFace != null) drawWatchFace.onVisibilityChanged(false);
            super.onDestroy();
        }

        private void drawFrame() {
            // Dropping any queued redraw first keeps a direct call, from onSurfaceChanged or
            // onVisibilityChanged, from starting a second loop beside the posted one.
            handler.removeCallbacks(drawRunnable);
            if (drawWatchFace == null) return;
            // lockCanvas may return null; that frame is then skipped, but the loop still reposts
            // while visible.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                drawWatchFace.onDraw();
                drawWatchFace.setLiveWallpaper(canvas, canvas.getWidth() / 2f + xPixels);
                holder.unlockCanvasAndPost(canvas);
            }
            if (visible) {
                // The delay is read on every frame, so a new updateTime applies from the next
                // frame; with none stored it is 20 ms.
                handler.postDelayed(drawRunnable, getSharedPreferences("GalaxyGlow_Prefs", Context.MODE_PRIVATE).getInt("updateTime", 20));
            }
        }
    }
}
