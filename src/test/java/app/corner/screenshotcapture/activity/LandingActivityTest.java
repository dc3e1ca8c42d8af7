/*
 * Checks the landing screen's buttons and the two plain screens it opens. ShadowSettings decides
 * whether drawing over other apps is allowed. When it is, start launches ScreenRecorderService and
 * asks for storage and audio permissions. When it is not, start sends the user to the system
 * overlay screen instead and launches no service. The last test checks that how-to-use and the
 * video player both close on back and that the player plays the path it is given.
 */
package app.corner.screenshotcapture.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import app.corner.screenshotcapture.Host;
import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.SplashExit.ad_CloseActivity;
import app.corner.screenshotcapture.service.ScreenRecorderService;

import cn.jzvd.JZVideoPlayerStandard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    /**
     * Each test starts its own landing screen from the application context.
     */
    private Activity landing() {
        return Host.start(new Intent(Host.app(), LandingActivity.class));
    }

    @Test
    public void buttonsStartTheFloatingButtonAndOpenTheOtherScreens() {
        // Must be set before launch, because start branches on whether overlays are allowed.
        ShadowSettings.setCanDrawOverlays(true);
        Activity landing = landing();

        landing.findViewById(R.id.btn_start).performClick();
        assertEquals(ScreenRecorderService.class.getName(),
                     shadowOf(landing).getNextStartedService().getComponent().getClassName());
        // The order matters: assertArrayEquals compares the requested permissions position by
        // position.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                       Manifest.permission.RECORD_AUDIO},
                          shadowOf(landing).getLastRequestedPermission().requestedPermissions);

        landing.findViewById(R.id.btn_settings).performClick();
        // Host.next() returns the activity that the last tap started.
        assertTrue(Host.next() instanceof SettingActivity);
        landing.findViewById(R.id.btn_how_to_use).performClick();
        assertTrue(Host.next() instanceof HowToUseActivity);
        landing.onBackPressed();
        // Back from landing opens the exit screen instead of closing the app.
        assertTrue(Host.next() instanceof ad_CloseActivity);
    }

    @Test
    public void withoutDrawingOverAppsStartOpensTheSystemScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity landing = landing();

        landing.findViewById(R.id.btn_start).performClick();
        Intent intent = shadowOf(landing).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The system overlay screen is opened for this package only, through a "package:" URI.
        assertEquals("package:app.corner.screenshotcapture", intent.getDataString());
        // Without the overlay permission, the floating button's service must not start.
        assertNull(shadowOf(landing).getNextStartedService());
    }

    @Test
    public void howToUseAndVideoPlayerGoBack() {
        Activity howTo = Host.start(new Intent(Host.app(), HowToUseActivity.class));
        howTo.findViewById(R.id.btn_back).performClick();
        assertTrue(howTo.isFinishing());

        // The player reads the file to play from the "videoPath" extra.
        Activity player = Host.start(new Intent(Host.app(), VideoPlayActivity.class)
                                             .putExtra("videoPath", "/sdcard/MyVideos/a.mp4"));
        JZVideoPlayerStandard view = player.findViewById(R.id.videoPlayer);
        assertEquals("/sdcard/MyVideos/a.mp4", view.getCurrentUrl());
        player.findViewById(R.id.btn_back).performClick();
        assertTrue(player.isFinishing());
    }
}
