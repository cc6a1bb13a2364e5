/*
 * Ends single-URL mode from a timer. Every two minutes, on the main thread, it checks the
 * "singleurlmode" setting; if the mode is on while a WebViewActivity instance exists, it clears
 * the setting, raises HomeActivity.showSingleUrlDialog and finishes that activity.
 */
package net.elrenor.gobrowserkiosklockdown.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import net.elrenor.gobrowserkiosklockdown.HomeActivity;
import net.elrenor.gobrowserkiosklockdown.WebViewActivity;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class ExpServiceSingleURL extends Service {

    /**
     * Created on the service's main thread, so the posted check touches the activity from the main
     * thread and not from the Timer thread.
     */
    private Handler handler= new Handler();

    private Timer timer = null;

    public ExpServiceSingleURL() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        if (timer != null){
            timer.cancel();
        }else {
            timer = new Timer();
        }
        // 1000*60*2 = 120,000 ms; first run after two minutes.
        timer.scheduleAtFixedRate(new SingleUrlTask(), 1000 *60*2, 1000 *60*2); //Every 2 Minutes
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null){
            timer.cancel();
        }
    }
    class SingleUrlTask extends TimerTask{

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean isSingle = AppUtils.getBooleanSetting(getApplicationContext(), "singleurlmode", false);
                        if (isSingle) {
                            // Without a live WebViewActivity nothing changes and the mode stays
                            // set, so a later tick tries again.
                            if (WebViewActivity.instance != null) {
                                // The setting is cleared before finishing, so later ticks see the
                                // mode as off and do not repeat the finish.
                                AppUtils.saveBooleanSetting(getApplicationContext(), "singleurlmode", false);

                                HomeActivity.showSingleUrlDialog =true;
                                WebViewActivity.instance.finish();

                            }

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
