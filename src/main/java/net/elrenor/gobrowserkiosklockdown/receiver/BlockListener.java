package net.elrenor.gobrowserkiosklockdown.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network change receiver, registered for CONNECTIVITY_ACTION by the screens that hold it. Each
 * change is handed to the one static listener with the new connected state.
 */
public class BlockListener extends BroadcastReceiver {

    public static BlockEvents listener;

    public interface BlockEvents {
        void onNetworkChanged(boolean connected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
            listener.onNetworkChanged(networkInfo != null && networkInfo.isConnected());
        }
    }
}
