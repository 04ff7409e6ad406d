package com.peltera.watchface.galaxyglow.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.galaxyglow.RefreshService;

public class Utils {

    /**
     * Decodes the drawable and scales it to size pixels wide, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromResource(Resources res, int id, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        return Bitmap.createScaledBitmap(bitmap, Math.round(size), Math.round(size * bitmap.getHeight() / bitmap.getWidth()), true);
    }

    /**
     * Starts the app's RefreshService with the given action, such as "Start".
     */
    public static void refreshServiceAction(Context context, String action) {
        context.startService(new Intent(context, RefreshService.class).setAction(action));
    }
}
