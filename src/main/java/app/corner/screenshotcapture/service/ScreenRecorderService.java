/*
 * Keeps a floating panel with a screenshot button and a record button in an overlay window while
 * the service exists. onCreate inflates the panel, wires each button to start its activity in a
 * new task, and adds the panel through the WindowManager. onDestroy removes it. The window
 * manager, view and params are public statics so the capture activities and the stop receiver can
 * take the panel down and put it back; they are valid only after onCreate has run.
 */
package app.corner.screenshotcapture.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.activity.RecordActivity;
import app.corner.screenshotcapture.activity.ScreenCaptureImageActivity;

/**
 * Shows the floating screenshot and record buttons over other apps. The activities take the view
 * down while they capture and put it back with these statics.
 */
public class ScreenRecorderService extends Service {
    public static WindowManager windowManager;
    public static View floatingView;
    public static WindowManager.LayoutParams layoutParams;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Inflating with a null parent ignores the root's layout params; the window takes its size
        // from layoutParams instead.
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating, null);
        floatingView.findViewById(R.id.btn_screenshot)
                    .setOnClickListener(new StartActivityListener(ScreenCaptureImageActivity.class));
        floatingView.findViewById(R.id.btn_record)
                    .setOnClickListener(new StartActivityListener(RecordActivity.class));

        // From Android 8.0 (O) an app window over other apps must use TYPE_APPLICATION_OVERLAY;
        // older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                   ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                   : WindowManager.LayoutParams.TYPE_PHONE;
        // WRAP_CONTENT sizes the window to the buttons, FLAG_NOT_FOCUSABLE lets key input go to
        // the app underneath, and TRANSLUCENT allows see-through pixels.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                                      WindowManager.LayoutParams.WRAP_CONTENT, type,
                                                      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                      PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Adding an overlay window needs the draw-over-apps permission that LandingActivity checks
        // before starting this service.
        windowManager.addView(floatingView, layoutParams);
    }

    @Override
    public void onDestroy() {
        // The view may be down while a capture runs; then there is nothing to remove.
        try {
            // removeView throws IllegalArgumentException for a view that is not attached, and that
            // is the case ignored here.
            windowManager.removeView(floatingView);
        } catch (IllegalArgumentException e) {

        }
        super.onDestroy();
    }

    class StartActivityListener implements View.OnClickListener {
        private final Class<?> activity;

        StartActivityListener(Class<?> activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start an
            // activity from it.
            startActivity(new Intent(ScreenRecorderService.this, activity)
                                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
