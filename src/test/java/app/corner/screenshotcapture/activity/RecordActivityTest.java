/*
 * Walks a screen recording from the floating button's record tap through to its end. Before each
 * test, the stored settings are fixed, record is tapped, and the consent request it starts is
 * kept. consentAndCountDown then answers it and lets the three-second countdown run. The tests
 * then check what the started MediaRecorder was given, the MediaStore entry, and the
 * notification's pause, resume and stop buttons. They also check cleanup when the encoder rejects
 * the screen size and when consent is refused. DeviceRecorder replaces Robolectric's MediaRecorder
 * shadow so that start and stop fail as they do on a device.
 */
package app.corner.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.corner.screenshotcapture.Host;
import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.service.ScreenRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * At xhdpi, two pixels per dp, the 360 by 640 dp screen is 720 by 1280 pixels, which is the
 * recording size the first test expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RecordActivityTest.DeviceRecorder.class)
public class RecordActivityTest {
    /** A device's recorder: its encoder takes at most 1920 pixels, and stop() needs a recording. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // Any width over 1920, such as 2160, makes start() throw, so the test can reach the
            // recording's failure path.
            if (getVideoWidth() > 1920) {
                throw new IllegalStateException("start failed.");
            }
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // A stop() on a recorder that never started recording throws here instead of passing
            // silently.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("stop called in an invalid state");
            }
            super.stop();
        }
    }

    private RecordActivity record;
    /**
     * Kept so each test can answer the same consent request with a result of its choosing.
     */
    private Intent consentRequest;

    @Before
    public void tapRecord() {
        // commit() writes at once, before the record screen reads these values. A bitrate of 5
        // becomes the 5000000 asserted below.
        Host.app().getSharedPreferences("settings", 0).edit()
                  .putBoolean("audio", false).putInt("bitrate", 5).commit();
        record = (RecordActivity) Host.tapFloatingButton(R.id.btn_record);
        // The floating button is taken off the screen for as long as recording is being set up.
        assertFalse(ScreenRecorderService.floatingView.isAttachedToWindow());
        consentRequest = shadowOf(record).getNextStartedActivityForResult().intent;
    }

    private void consentAndCountDown() {
        // Frames follow the looper's clock, as on a device, so the digit's zoom does not run it on.
        ShadowChoreographer.setPaused(true);
        // Host.consent() supplies the data a granted screen-capture consent returns.
        shadowOf(record).receiveResult(consentRequest, Activity.RESULT_OK, Host.consent());
        TextView countdown = record.findViewById(R.id.text);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        Host.idleFor(10);
        // Ten milliseconds in, the first digit shows, with a leading space in its text.
        assertEquals(" 3", countdown.getText().toString());
        Host.idleFor(2000);
        // After about 2010 ms the countdown is still running, so the activity has not finished.
        assertFalse(record.isFinishing());
        // The last 1000 ms end the countdown, about 3010 ms after consent, and recording starts.
        Host.idleFor(1000);
    }

    private Notification posted() {
        NotificationManager notifications =
                (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under RecordActivity.requestCode as its id.
        return shadowOf(notifications).getNotification(RecordActivity.requestCode);
    }

    /** Taps a button of the posted notification, as the user does. */
    private void tapNotification(int button) {
        // apply() inflates the RemoteViews into real views, so performClick runs each button's
        // click intent. The idle lets the app handle it.
        posted().contentView.apply(Host.app(), null).findViewById(button).performClick();
        Host.idleFor(100);
    }

    private int playPauseIcon() {
        ImageView icon = posted().contentView.apply(Host.app(), null).findViewById(R.id.play_pause);
        // The drawable's source resource is the only way to tell the play icon from the pause
        // icon.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordsTheScreenWithTheSettingsAfterTheCountdown() throws Exception {
        consentAndCountDown();

        ShadowMediaRecorder recorder = shadowOf(RecordActivity.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(720, recorder.getVideoWidth());
        assertEquals(1280, recorder.getVideoHeight());
        assertEquals(5000000, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        // Audio is switched off in the settings, so no audio source is set, which leaves 0.
        assertEquals(0, recorder.getAudioSource());
        String path = recorder.getOutputPath();
        // The file name is made only of digits and dashes, followed by .mp4.
        assertTrue(path, path.matches(Environment.getExternalStorageDirectory().getAbsolutePath()
                                      + "/Screenshot Capture/MyVideos/[-0-9]+\\.mp4"));

        // The first MediaStore insert records the recording's file path under DATA.
        ContentValues entry = shadowOf(Host.app().getContentResolver()).getInsertStatements()
                                                                       .get(0).getContentValues();
        assertEquals(path, entry.getAsString(MediaStore.Video.Media.DATA));
        assertNotNull(posted());
        assertEquals(R.drawable.ic_pause, playPauseIcon());
        // The activity finishes as soon as recording starts. The recording then carries on through
        // the notification.
        assertTrue(record.isFinishing());
    }

    @Test
    public void notificationPausesResumesAndStops() throws Exception {
        consentAndCountDown();

        tapNotification(R.id.play_pause);
        // One tap on play_pause pauses and swaps the icon to play. A second tap resumes and swaps
        // it back to pause.
        assertFalse(RecordActivity.recording);
        assertEquals(R.drawable.ic_play, playPauseIcon());
        tapNotification(R.id.play_pause);
        assertTrue(RecordActivity.recording);
        assertEquals(R.drawable.ic_pause, playPauseIcon());

        // Stop releases the recorder, removes the notification and puts the floating button back.
        tapNotification(R.id.stop);
        assertNull(posted());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED,
                     shadowOf(RecordActivity.mediaRecorder).getState());
        assertTrue(ScreenRecorderService.floatingView.isAttachedToWindow());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-xhdpi")
    public void aSizeTheEncoderRejectsReleasesTheRecording() {
        // A 1080 by 1920 dp screen at xhdpi is 2160 pixels wide. DeviceRecorder rejects that
        // width, so the recording fails after the countdown.
        consentAndCountDown();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED,
                     shadowOf(RecordActivity.mediaRecorder).getState());
        assertNull(RecordActivity.mediaProjection);
        // The MediaStore entry made for the failed file is deleted, one URI in all.
        assertEquals(1, shadowOf(Host.app().getContentResolver()).getDeletedUris().size());
        assertNull(posted());
        assertTrue(record.isFinishing());
    }

    @Test
    public void refusedConsentPutsTheFloatingButtonBack() {
        // A refused consent returns RESULT_CANCELED with no data.
        shadowOf(record).receiveResult(consentRequest, Activity.RESULT_CANCELED, null);
        Host.idleFor(10);
        assertTrue(ScreenRecorderService.floatingView.isAttachedToWindow());
        assertTrue(record.isFinishing());
        assertNull(RecordActivity.mediaProjection);
    }
}
