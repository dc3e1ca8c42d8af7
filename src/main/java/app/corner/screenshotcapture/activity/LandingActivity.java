/*
 * Main screen, reached from the launcher screen's start button. Its start button runs
 * startFloatingButton, which first makes sure the app may draw over other apps. Only then does it
 * ask for storage and audio permissions and start ScreenRecorderService, which puts up the
 * floating buttons. The other two buttons open SettingActivity and HowToUseActivity. Back opens
 * ad_CloseActivity on top instead of leaving.
 */
package app.corner.screenshotcapture.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.SplashExit.ad_CloseActivity;
import app.corner.screenshotcapture.service.ScreenRecorderService;

/**
 * The main screen: starts the floating button and opens the settings and how-to screens.
 */
public class LandingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFloatingButton();
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LandingActivity.this, SettingActivity.class));
            }
        });
        findViewById(R.id.btn_how_to_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LandingActivity.this, HowToUseActivity.class));
            }
        });
    }

    /**
     * The floating button draws over other apps, so without that permission the system's screen
     * for granting it opens instead.
     */
    void startFloatingButton() {
        // The overlay permission is a runtime setting only from Android 6.0 (M); on older releases
        // canDrawOverlays is not called and the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // The package: URI opens this app's own settings page; nothing waits for the result,
            // so the user must come back and tap start again.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                     Uri.parse("package:" + getPackageName())));
            return;
        }
        // The permission dialog is asynchronous, and the service below starts at once without
        // waiting for the user's answer.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1);
        startService(new Intent(this, ScreenRecorderService.class));
    }

    @Override
    public void onBackPressed() {
        // Without calling super this activity does not finish and stays under the exit screen,
        // which is why that screen's cancel button returns here.
        startActivity(new Intent(this, ad_CloseActivity.class));
    }
}
