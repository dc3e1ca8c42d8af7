/*
 * Records the screen to an MP4 file after the user grants screen-capture permission and a
 * three-second on-screen countdown ends. onCreate removes the service's floating view, asks for
 * permission and snapshots the display; onActivityResult starts ProjectionCountDown, whose
 * onFinish obtains the MediaProjection and calls startRecording. startRecording wires a
 * MediaRecorder to a virtual display, posts a notification with pause and stop buttons, and closes
 * the activity while recording continues. The recorder, projection, virtual display and recording
 * flag are static so stopRecording and togglePause can act on them without an activity instance.
 */
package app.corner.screenshotcapture.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.broadcastreceivers.BroadcastReceiverPlayPauseRecord;
import app.corner.screenshotcapture.broadcastreceivers.BroadcastReceiverStopRecord;
import app.corner.screenshotcapture.helper.ScreenStateHelper;
import app.corner.screenshotcapture.service.ScreenRecorderService;
import app.corner.screenshotcapture.utils.DisplayInfo;
import app.corner.screenshotcapture.utils.DisplayInfoFactory;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RecordActivity extends Activity {

    /**
     * Serves both as the request code for the screen-capture permission and as the notification
     * id, so each new post replaces the previous notification.
     */
    public static int requestCode = 100;
    /**
     * These fields are static so the recording objects outlive this activity, which finishes as
     * soon as recording starts.
     */
    public static Notification.Builder notificationBuilder;
    public static VirtualDisplay virtualDisplay;
    public static MediaProjection mediaProjection;
    public static MediaProjectionManager projectionManager;
    public static RemoteViews remoteViews;
    public static NotificationManager notificationManager;
    /**
     * Directory path that ends in a slash, so a file name can be appended directly.
     */
    private static String storagePath;
    public static boolean recording; // true while the recorder is running
    public static MediaRecorder mediaRecorder;
    public Animation zoomOutAnimation;
    /**
     * Set by loadSettings: whether the microphone is recorded, and the video bit rate in megabits
     * per second.
     */
    boolean audioEnabled;
    int bitRate;
    /**
     * The countdown shown before capture begins; secondsRemaining holds only its last tick.
     */
    ProjectionCountDown countDownTimer;
    int secondsRemaining;
    TextView countdownText;
    private NotificationManager notificationService;
    private DisplayInfo displayInfo;
    /**
     * Produces one name per second: year down to second joined by dashes, then .mp4. Locale.US
     * keeps ASCII digits whatever the device locale.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss'.mp4'",
                                                               Locale.US);

    /**
     * Creates a {@code DisplayInfo} snapshot if needed, or refreshes it when the rotation
     * changed, then applies the window state.
     */

    private void handleConfigChange(Configuration newConfig) {

        DisplayInfo newDisplayInfo = DisplayInfoFactory.getDisplayInfo(this);

        if (displayInfo == null) {
            displayInfo = DisplayInfoFactory.createSnapshot(newDisplayInfo);
        } else {
            if (newDisplayInfo.getRotation() != displayInfo.getRotation()) {
                displayInfo.refresh();
            }
        }

        // The value 1 is passed on every call, whether or not the rotation changed.
        applyWindowState(1);
    }

    private NotificationManager getNotificationManager() {

        // Looked up once and cached for later calls.
        if (notificationService == null) {
            notificationService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        return notificationService;
    }

    /**
     * Static so the broadcast receivers can stop recording without an activity instance. The
     * projection is stopped first so no frames reach the recorder after it stops. An exception
     * from stop(), for example on a recorder that never started, is only printed, and the recorder
     * is still reset and released.
     */
    public static void stopRecording() {
        try {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mediaRecorder.reset();
                mediaRecorder.release();
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void togglePause() {

        try {
            // True means running, so pause and clear the flag; otherwise resume and set it. With
            // no recorder, the flag is left unchanged.
            if (recording) {
                if (mediaRecorder != null) {
                    recording = false;

                    mediaRecorder.pause();
                }
            } else if (mediaRecorder != null) {
                recording = true;

                mediaRecorder.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Start Recording Notification*/

    private void showNotification() {

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Both broadcasts use request code 0 but target different receiver classes, so they remain
        // separate PendingIntents.
        PendingIntent stop_record = PendingIntent.getBroadcast(this, 0,
                                                               new Intent(this,
                                                                          BroadcastReceiverStopRecord.class),
                                                               PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(this, BroadcastReceiverPlayPauseRecord.class);
        intent.setAction("Play_pause");
        PendingIntent playpause_record = PendingIntent.getBroadcast(this, 0, intent,
                                                                    PendingIntent.FLAG_UPDATE_CURRENT);


        remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);

        // The icon depends on the recording flag when the notification is built.
        remoteViews.setImageViewResource(R.id.play_pause,
                                         recording ? R.drawable.ic_pause : R.drawable.ic_play);
        remoteViews.setTextViewText(R.id.textView1, "Recording Start");
        remoteViews.setOnClickPendingIntent(R.id.play_pause, playpause_record);
        remoteViews.setOnClickPendingIntent(R.id.stop, stop_record);


        Notification.Builder builder;

        // Channels exist only from Android O; creating the "default" channel again on a later call
        // keeps the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default", "default",
                                                                  NotificationManager.IMPORTANCE_DEFAULT);
            getNotificationManager().createNotificationChannel(channel);

            builder = new Notification.Builder(this, channel.getId())
                      .setSmallIcon(R.mipmap.ic_launcher);
        } else {
            builder = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_launcher);
        }

        // Ongoing keeps the notification in place until stop removes it. The light is yellow, on
        // 500 ms and off 1000 ms.
        notificationBuilder = builder.setContent(remoteViews).setLargeIcon(BitmapFactory.decodeResource(
                getResources(), R.mipmap.ic_launcher)).setContentTitle(
                getString(R.string.stop_record)).setLights(Color.YELLOW, 500, 1000).setOngoing(true).setAutoCancel(true);

        notificationManager.notify(requestCode, notificationBuilder.build());

    }

    public void startRecording() {
        // Each session gets a new recorder, which stopRecording later releases.
        mediaRecorder = new MediaRecorder();

        // MediaRecorder needs its sources set before the output format, and its encoders and size
        // after it, so these calls keep that order. The audio source and encoder are set only when
        // audio is enabled.
        if (audioEnabled) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }

        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // The size comes from the snapshot made in handleConfigChange, which must have run
        // already, or displayInfo is null.
        mediaRecorder.setVideoSize(displayInfo.width, displayInfo.height);

        // The setting is in megabits per second: the default 8 becomes 8 * 1000 * 1000 = 8,000,000
        // bits per second.
        mediaRecorder.setVideoEncodingBitRate(bitRate * 1000 * 1000);

        if (audioEnabled) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        }

        String baseFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String directoryPath =
                "/" + getResources().getString(R.string.app_name) + "/MyVideos/";
        // The result is the external storage root, then the app name, then /MyVideos/.
        storagePath = baseFilePath + directoryPath;
        File storageDirectory = new File(storagePath);
        // Continues if the directory exists or was just created. Otherwise an error is logged, the
        // activity stays open and nothing is recorded.
        if (storageDirectory.exists() || storageDirectory.mkdirs()) {

            String filename = dateFormat.format(new Date());

            File videoFile = new File(storagePath + filename);

            String videoPath = videoFile.getAbsolutePath();

            // The gallery row is inserted before recording so it can be deleted if setup fails.
            // insert may return null, which the cleanup checks.
            Uri videoUri = addVideoToGallery(videoFile, videoPath);


            Log.e("video file:", videoPath);
            mediaRecorder.setOutputFile(videoPath);
            try {
                // prepare must follow setOutputFile and come before getSurface, because the input
                // surface is valid only after prepare.
                mediaRecorder.prepare();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int density = metrics.densityDpi;
                int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;

                // Mirrors the screen at the current metrics and density into the recorder's input
                // surface. This needs the projection obtained in ProjectionCountDown.onFinish.
                virtualDisplay = mediaProjection.createVirtualDisplay("Recording Display",
                                                                      metrics.widthPixels,
                                                                      metrics.heightPixels,
                                                                      density, flags,
                                                                      mediaRecorder.getSurface(),
                                                                      null, null);
                mediaRecorder.start();
                showNotification();
                // Finishing leaves the static recorder running, and from then on the notification
                // buttons control it.
                finish();
            } catch (Throwable th) {
                // Any failure from prepare through showNotification undoes the session: the
                // projection and recorder are stopped and the gallery row is removed.
                Log.e("error", "Unable to prepare MediaRecorder.", th);
                stopRecording();
                if (videoUri != null) {
                    getContentResolver().delete(videoUri, null, null);
                }
                finish();
            }
        } else {
            Log.e("error", "failed to create file storage directory.");

        }
    }

    public Uri addVideoToGallery(File videoFile, String videoPath) {
        // Capacity 3 matches the three values put below. The title is the full path, and DATA
        // points the row at the file.
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Video.Media.TITLE, videoPath);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());

        return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }


    public void loadSettings() {


        // When nothing has been saved, audio defaults to on and the bit rate to 8 Mbps.
        SharedPreferences sharedPref =
                getSharedPreferences("settings", MODE_PRIVATE);

        audioEnabled = sharedPref.getBoolean("audio", true);

        bitRate = sharedPref.getInt("bitrate", 8);


    }

    public void applyWindowState(int state) {

        // Delegates to ScreenStateHelper with this activity; handleConfigChange always passes 1.
        ScreenStateHelper.applyState(this, state);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parameter shadows the static field, hence the qualified name. A result for any other
        // request closes the screen.
        if (requestCode != RecordActivity.requestCode) {

            finish();
        } else if (resultCode == RESULT_OK && data != null) {

            // Permission was granted: show the countdown text, then start capture with the granted
            // result after 3000 ms, ticking every 1000 ms.
            countdownText.setVisibility(TextView.VISIBLE);
            countDownTimer =
                    new ProjectionCountDown(3000, 1000, resultCode, data);
            countDownTimer.start();
        } else {

            // Denied or cancelled: put back the floating view removed in onCreate. Null service
            // fields or a rejected addView are ignored, so the screen still closes.
            try {
                ScreenRecorderService.windowManager.addView(ScreenRecorderService.floatingView,
                                                            ScreenRecorderService.layoutParams);
            } catch (IllegalArgumentException | NullPointerException e) {

            }

            finish();

        }


    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.record_activity);

        countdownText = findViewById(R.id.text);
        // Set before capture so the notification first shows the pause icon and the first
        // togglePause pauses.
        recording = true;
        loadSettings();

        try {
            // Takes the floating view off screen during recording. A failure, such as a view that
            // is not attached, is only logged.
            ScreenRecorderService.windowManager.removeView(ScreenRecorderService.floatingView);
        } catch (Exception e) {
            Log.e("error", e.toString());
        }

        projectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The answer arrives in onActivityResult with this request code.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);

        Configuration configuration = getResources().getConfiguration();

        // Builds displayInfo now, before the countdown can reach startRecording, which reads its
        // size.
        handleConfigChange(configuration);

        // Loaded here because onTick starts this animation on every tick.
        zoomOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);


    }


    @Override
    public void onResume() {
        // If a projection from an earlier recording is still held when the screen resumes, that
        // recording is stopped first.
        if (mediaProjection != null) {
            stopRecording();
        }

        super.onResume();
    }


    /**
     * Keeps the permission result until the countdown ends, because the projection is requested
     * only in onFinish.
     */
    public class ProjectionCountDown extends CountDownTimer {

        int resultCode;
        Intent resultData;

        public ProjectionCountDown(long futureMillis, long countDownInterval, int resultCode,
                                   Intent resultData) {
            super(futureMillis, countDownInterval);
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @SuppressLint("NewApi")
        @Override
        public void onFinish() {
            Log.d("MYLOGTAG", "count_down: inside onFinish");
            // Turns the saved permission result into the projection that startRecording captures
            // from.
            mediaProjection =
                    projectionManager.getMediaProjection(this.resultCode, this.resultData);
            startRecording();
        }

        @Override
        public void onTick(long millisLeft) {
            Log.d("MYLOGTAG", "count_down: inside onTick");
            // Integer division: 2400 ms left gives 2.
            secondsRemaining = (int) (millisLeft / 1000);
            Log.d("MYLOGTAG", "count_down: " + secondsRemaining);
            countdownText.startAnimation(zoomOutAnimation);
            // Shows the seconds within the current minute, padded to two characters. For 2400 ms
            // that is 2 seconds minus 0 minutes times 60, shown as " 2".
            countdownText.setText(
                    String.format("%2d", TimeUnit.MILLISECONDS.toSeconds(millisLeft) -
                                              TimeUnit.MINUTES.toSeconds(
                                                      TimeUnit.MILLISECONDS.toMinutes(
                                                              millisLeft))));


        }

    }


}
