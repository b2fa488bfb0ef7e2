/*
 * Runs the face as a live wallpaper. While each engine exists it keeps "isWallpaperActive" set,
 * which is the flag Utils.isFaceActive reads. Drawing goes through one Runnable that drawFrame
 * reposts after every frame. A surface change or a launcher page offset moves the horizontal
 * centre xMid and redraws at once. Hiding the wallpaper removes the pending post, so the chain
 * stops until the wallpaper is shown again.
 */
package com.peltera.watchface.mysticebony.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

/**
 * Draws the face in its widget frame on the home screen, one frame every "updateTime" ms while
 * the wallpaper is visible.
 */
public class LiveWallpaperService extends WallpaperService {
    private final String SHARED_PREF_NAME = "MysticEbony_Prefs";

    @Override
    public Engine onCreateEngine() {
        return new FaceEngine();
    }

    private class FaceEngine extends Engine {
        private final Handler handler = new Handler();
        private SharedPreferences sharedPrefs;
        private DrawWatchFace drawWatchFace;
        private SurfaceHolder surfaceHolder;
        private int surfaceWidth;
        private float xMid;
        private boolean visible;

        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            this.surfaceHolder = surfaceHolder;
            sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // RefreshService checks this flag through Utils.isFaceActive when deciding whether to
            // keep running.
            sharedPrefs.edit().putBoolean("isWallpaperActive", true).commit();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The frame is 1.48 times the face, so it fits the screen's smaller side.
            drawWatchFace = new DrawWatchFace(LiveWallpaperService.this, null, false, (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / 1.48f));
            drawWatchFace.resetEverything();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceWidth = width;
            xMid = width / 2f;
            drawFrame();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // The centre follows the page scroll: with width 1080 and xPixelOffset -540, xMid is
            // 540 - 540 = 0.
            xMid = surfaceWidth / 2f + xPixelOffset;
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onDestroy() {
            // Clearing visible first makes any later drawFrame call, such as one from an offset
            // change, return without locking the surface.
            visible = false;
            handler.removeCallbacks(drawRunnable);
            drawWatchFace.recycleAllBitmaps();
            sharedPrefs.edit().putBoolean("isWallpaperActive", false).commit();
            super.onDestroy();
        }

        private void drawFrame() {
            // Removing any pending post before drawing keeps at most one callback queued, even
            // when surface or offset changes draw between ticks.
            handler.removeCallbacks(drawRunnable);
            if (!visible) {
                return;
            }
            // lockCanvas can return null when the surface is not ready; then nothing is drawn, but
            // the next frame is still scheduled below.
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.BLACK);
                    drawWatchFace.onDraw();
                    drawWatchFace.setLiveWallpaper(canvas, xMid);
                } finally {
                    // The canvas is posted in finally so the surface is unlocked even if drawing
                    // throws.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            // The delay comes from "updateTime", defaulting to 30 ms, which is about 33 frames a
            // second.
            handler.postDelayed(drawRunnable, sharedPrefs.getInt("updateTime", 30));
        }
    }
}
