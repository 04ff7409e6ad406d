/*
 * Renders the face once per update into a bitmap and pushes it to every widget id through a single
 * RemoteViews, sized from the display's shorter side. Nothing redraws it between updates.
 */
package com.peltera.watchface.galaxyglow;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.peltera.watchface.galaxyglow.watchface.DrawWatchFace;

/**
 * The home-screen widget: the face inside the frame chosen by "widgetImage".
 */
public class WatchWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // true makes it a widget face, which the tests show drawing no second hand.
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, Math.min(metrics.widthPixels, metrics.heightPixels));
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        // A bitmap about 1.4 times the face, with the face in its middle and the frame around it.
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}
