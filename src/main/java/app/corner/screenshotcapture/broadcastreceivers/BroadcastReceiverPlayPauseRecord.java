/*
 * Handles the notification's play/pause broadcast by working directly on RecordActivity's static
 * recorder and notification state, which a running recording must already have set up.
 */
package app.corner.screenshotcapture.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.activity.RecordActivity;

/**
 * The notification's play/pause button: toggles the recorder and shows the matching icon.
 */
public class BroadcastReceiverPlayPauseRecord extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Toggling comes first so the icon picked next shows the new state: ic_pause while
        // recording, ic_play while paused.
        RecordActivity.togglePause();
        RecordActivity.remoteViews.setImageViewResource(R.id.play_pause,
                RecordActivity.recording ? R.drawable.ic_pause : R.drawable.ic_play);
        // Notifying again under the same requestCode replaces the shown notification, which is how
        // the changed RemoteViews reach the screen.
        RecordActivity.notificationManager.notify(RecordActivity.requestCode,
                                                  RecordActivity.notificationBuilder.build());
    }
}
