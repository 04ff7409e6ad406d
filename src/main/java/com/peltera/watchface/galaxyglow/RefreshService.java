package com.peltera.watchface.galaxyglow;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * On "Start", stores the phone's battery level, for example "57%", under "phoneBattery" in
 * GalaxyGlow_Prefs, where the face's battery slot reads it. With no battery broadcast it stores
 * nothing.
 */
public class RefreshService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "Start".equals(intent.getAction())) {
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                getSharedPreferences("GalaxyGlow_Prefs", MODE_PRIVATE).edit().putString("phoneBattery", level + "%").commit();
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
