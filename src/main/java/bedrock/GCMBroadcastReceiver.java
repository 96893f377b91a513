package main.java.bedrock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Helper class to offer GCM Retry and GCM Registration in 1 receiver
 *
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	
    static final String TAG = "GCMBroadcastReceiver";

    /**
     * Every broadcast this receiver gets is handed to GCMIntentService, and RESULT_OK is reported
     * whatever the service later does with it.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Hand the received intent over to GCMIntentService
        GCMIntentService.runIntentInService(context, intent);
        // Set the result code to Activity.RESULT_OK to tell the caller
        // that we successfully processed the broadcast
        setResult(Activity.RESULT_OK, null, null);
    }
    
}
