package com.dalteno.kissmywidgetclock;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Calendar;

/**
 * Keeps the placed clock widgets current. run() starts a loop on the main looper, once however
 * often it is called, that checks every second and redraws every widget when the minute changes
 * or update_now is set, then sets update_now back to false.
 */
class ClockWidgetStarter implements Runnable {

    private static final int TICK = 1;
    private static final int TICK_DELAY = 1000;

    private static Context appContext;
    private static int oldMinute = -1;

    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                updateWidgets();
            } finally {
                // Reposted from finally, so an exception in a pass does not stop the loop.
                sendEmptyMessageDelayed(TICK, TICK_DELAY);
            }
        }
    };

    private final Context context;

    ClockWidgetStarter(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        appContext = context;
        // A pending tick means the loop is already running.
        if (!handler.hasMessages(TICK)) handler.sendEmptyMessage(TICK);
    }

    private static void updateWidgets() {
        SharedPreferences pref = appContext.getSharedPreferences("kissmyclockwidgetv2.1", Context.MODE_PRIVATE);
        int minutesNow = Calendar.getInstance().get(Calendar.MINUTE);
        if (pref.getBoolean("update_now", true) || minutesNow != oldMinute) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
            ClockWidgetProvider.drawWidgets(appContext, appWidgetManager,
                    appWidgetManager.getAppWidgetIds(new ComponentName(appContext, ClockWidgetProvider.class)));
            oldMinute = minutesNow;
            pref.edit().putBoolean("update_now", false).apply();
        }
    }
}
