package com.dalteno.kissmywidgetclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

/**
 * The home-screen clock widget. Each placed widget shows WidgetDraw's face of the current time,
 * and a tap does what tap_action says: 0 nothing, 1 opens the app, 2 shows the alarms.
 */
public class ClockWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        drawWidgets(context, appWidgetManager, appWidgetIds);
        // The system's update also restarts the minute loop, so the widgets go on ticking after
        // the app is closed.
        new ClockWidgetStarter(context).run();
    }

    static void drawWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds.length == 0) return;

        SharedPreferences pref = context.getSharedPreferences("kissmyclockwidgetv2.1", Context.MODE_PRIVATE);
        Bitmap face = new WidgetDraw(context).drawWidgetFace();

        // The same default as FragmentClock: unset means open the app. The alarm list exists from
        // API 19, where FragmentClock offers it.
        PendingIntent tapIntent = null;
        int tapAction = pref.getInt("tap_action", 1);
        if (tapAction == 1) {
            tapIntent = PendingIntent.getActivity(context, 1,
                    new Intent(context, ActivityStartUp.class), PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (tapAction == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            tapIntent = PendingIntent.getActivity(context, 2,
                    new Intent(AlarmClock.ACTION_SHOW_ALARMS), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
            views.setImageViewBitmap(R.id.imageViewClock, face);
            // Null clears the tap, since a launcher applies the new views over the old ones.
            views.setOnClickPendingIntent(R.id.imageViewClock, tapIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
