/*
 * Handles the notification's stop broadcast through the statics shared by RecordActivity and
 * ScreenRecorderService.
 */
package app.corner.screenshotcapture.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.corner.screenshotcapture.activity.RecordActivity;
import app.corner.screenshotcapture.service.ScreenRecorderService;

/**
 * The notification's stop button: ends the recording, removes the notification and puts the
 * floating button back.
 */
public class BroadcastReceiverStopRecord extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RecordActivity.stopRecording();
        // Cancelling with the requestCode the notification was posted under removes it.
        RecordActivity.notificationManager.cancel(RecordActivity.requestCode);
        try {
            // These exceptions are ignored so the stop still completes when the panel cannot be
            // added back, for example when the service was never created and its statics are still
            // null.
            ScreenRecorderService.windowManager.addView(ScreenRecorderService.floatingView,
                                                        ScreenRecorderService.layoutParams);
        } catch (IllegalArgumentException | NullPointerException e) {

        }
    }
}
