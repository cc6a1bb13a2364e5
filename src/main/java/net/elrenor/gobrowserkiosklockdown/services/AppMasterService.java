/*
 * Acts as a started, unbound service that passes its lifecycle to the shared MonitorService
 * instance. Creation attaches this service and the application to it, and every start request runs
 * one onTick.
 */
package net.elrenor.gobrowserkiosklockdown.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppMasterService extends Service {

    MonitorService monitorService;

    public AppMasterService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        monitorService = MonitorService.getInstance();
        monitorService.attach(this, getApplication());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        monitorService.onTick();
        // START_STICKY asks the system to recreate the service after it is killed, and each later
        // start request runs another tick.
        return START_STICKY;
    }
}
