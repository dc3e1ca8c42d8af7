/*
 * Captures one screenshot through the MediaProjection API and saves it as a PNG. onCreate hides
 * the service's floating view and asks the system for capture consent. onActivityResult builds the
 * save folder and, 500 ms later, runs ProjectionSetupTask, which sizes an ImageReader to the
 * display and feeds it from a virtual display. The first frame reaches ImageAvailableListener,
 * which stops the projection, restores the floating view, plays a shutter sound, then saves and
 * scans the file and detaches itself. The projection, save path, counter and saved flag are
 * static, so they are shared by every instance.
 */
package app.corner.screenshotcapture.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.service.ScreenRecorderService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScreenCaptureImageActivity extends Activity {

    /**
     * Set in onActivityResult and used by ProjectionSetupTask to create the virtual display and by
     * ProjectionStopTask to stop it.
     */
    public static MediaProjection mediaProjection;

    /**
     * Absolute folder path ending in a slash, so a file name from dateFormat can be appended
     * directly.
     */
    public static String savePath;
    /**
     * Raised by nextImageCount only after a file was written and handed to the media scanner.
     */
    public static int imageCount;
    public static boolean screenshotSaved;
    public Handler handler;
    public ImageReader imageReader;
    private MediaProjectionManager projectionManager;
    /**
     * Turns the current time, to the second, into a file name that already ends in .png; two
     * captures in the same second get the same name, and the later one overwrites the earlier.
     */
    public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss'.png'", Locale.US);
    /**
     * Display size in pixels, filled by ProjectionSetupTask and reused by the listener to size the
     * bitmap.
     */
    public int disWidth;
    public int disHeight;

    /**
     * Asks the media scanner to index the new file so other apps can list it; no completion
     * callback is registered.
     */
    public void scanFile(String path) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * The floating view is removed first so it is not in the shot, then the consent dialog opens
     * with request code 100, which onActivityResult checks; with no service window manager,
     * nothing is requested.
     */
    private void requestScreenCapture() {
        try {
            if (ScreenRecorderService.windowManager != null) {
                ScreenRecorderService.windowManager.removeView(ScreenRecorderService.floatingView);
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs on handler, the Handler made in onCreate, so it shares a thread with the posted
     * ProjectionStopTask, which therefore runs only after this callback returns.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        private ImageAvailableListener() {
        }

        @Override
        @SuppressLint("LongLogTag")
        public void onImageAvailable(ImageReader reader) {
            screenshotSaved = true;
            if (screenshotSaved) {
                // Only posts the stop, so imageReader is still open for acquireLatestImage below.
                stopProjection();
                if (ScreenRecorderService.floatingView != null) {
                    // removeView throws when the view is not attached; that is ignored so the
                    // addView below puts the view back either way.
                    try {
                        ScreenRecorderService.windowManager.removeView(ScreenRecorderService.floatingView);
                    } catch (Exception ex) {

                    }

                    ScreenRecorderService.windowManager.addView(ScreenRecorderService.floatingView, ScreenRecorderService.layoutParams);
                }
            }
            MediaPlayer mpintro = MediaPlayer.create(ScreenCaptureImageActivity.this, R.raw.camera_sound);
            mpintro.start();
            finish();
            // Drops older buffered frames and returns the newest, or null if none is ready.
            Image image = imageReader.acquireLatestImage();

            if (image != null) {
                screenshotSaved = true;
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                // Example: width 1080, pixel stride 4 and row stride 4352 give (4352 - 4320) / 4 =
                // 8 extra pixels, so the bitmap is 1088 wide and the buffer copies in row for row.
                int pixelStride = planes[0].getPixelStride();
                // the row stride may contain padding, so the bitmap is widened to match it
                Bitmap bitmap = Bitmap.createBitmap(disWidth + ((planes[0].getRowStride() - (pixelStride * disWidth)) / pixelStride), disHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                String fileName = dateFormat.format(new Date());
                String filePath = savePath + fileName;
                try (FileOutputStream out = new FileOutputStream(filePath)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    Toast.makeText(getApplicationContext(), "Screenshot Saved Successfully", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed write leaves the flag false, so the file is neither scanned nor
                    // counted.
                    screenshotSaved = false;
                }

                try {
                    mpintro.stop();
                    mpintro.release();
                    if (screenshotSaved) {
                        scanFile(filePath);
                        nextImageCount();
                    }
                    Log.d("MYLOGTAG", "captured image: " + imageCount);
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (image != null) {
                        image.close();
                    }
                } catch (Exception e) {
                }
                // Detaching the listener keeps later frames from being saved before the posted
                // stop task closes the reader.
                imageReader.setOnImageAvailableListener(null, handler);
            }
        }
    }

    /**
     * Returns the count before the increment; the caller ignores the result.
     */
    static int nextImageCount() {
        return imageCount++;
    }

    public void stopProjection() {
        handler.post(new ProjectionStopTask());
    }

    /**
     * Posted by stopProjection; stops the projection if one exists and closes the reader.
     */
    class ProjectionStopTask implements Runnable {
        @Override
        public void run() {
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
            imageReader.close();
        }
    }

    /**
     * Reads density and display size, creates a two-image reader at that size, points a virtual
     * display at its surface and registers the listener, all with callbacks on handler.
     */
    class ProjectionSetupTask implements Runnable {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void run() {
            int density = getResources().getDisplayMetrics().densityDpi;
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getSize(point);

            disWidth = point.x;
            disHeight = point.y;
            // RGBA_8888 matches the ARGB_8888 bitmap the listener copies into; at most two images
            // are buffered at once.
            imageReader = ImageReader.newInstance(disWidth, disHeight, PixelFormat.RGBA_8888, 2);
            // The returned VirtualDisplay is not kept; frames reach the listener only through the
            // reader's surface.
            mediaProjection.createVirtualDisplay("screencap", disWidth, disHeight, density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    imageReader.getSurface(), null, handler);
            imageReader.setOnImageAvailableListener(new ImageAvailableListener(), handler);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {

                // A projection is made from the consent data only when the user accepted.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                if (mediaProjection != null) {
                    String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    savePath = "/" + getResources().getString(R.string.app_name) + "/MyScreenshots/";
                    savePath = absolutePath + savePath;
                    File file = new File(savePath);

                    // If the folder is missing and cannot be made, setup is skipped and the method
                    // returns before finish(), so the activity stays open.
                    if (!file.exists() && !file.mkdirs()) {
                        Log.e("MYLOGTAG", "failed to create file storage directory.");
                        return;
                    }

                    // The setup waits 500 ms on a new main-thread Handler; finish() below runs
                    // first, and the task still fires later because the Handler holds it.
                    new Handler().postDelayed(new ProjectionSetupTask(), 500);
                }
            } else {
                // Declined: the floating view removed before the request is put back.
                ScreenRecorderService.windowManager.addView(ScreenRecorderService.floatingView, ScreenRecorderService.layoutParams);
            }
            finish();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // projectionManager must exist before requestScreenCapture builds the consent intent from
        // it, and handler before any task is posted to it.
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        handler = new Handler();
        requestScreenCapture();

    }
}
