/*
 * Takes a screenshot through the floating button and checks the saved PNG. Before each test, the
 * screenshot button is tapped and the consent request is kept. The first test grants consent,
 * hands the activity one frame of known pixels through Host.renderFrame, and then decodes the file
 * in MyScreenshots. The second test refuses consent and checks that nothing was written. Both
 * tests check that the floating button comes back.
 */
package app.corner.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import app.corner.screenshotcapture.Host;
import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.service.ScreenRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureImageActivityTest {
    /**
     * Where the screenshot is expected to be written on external storage.
     */
    private final File screenshots =
            new File(Environment.getExternalStorageDirectory(), "Screenshot Capture/MyScreenshots");
    private ScreenCaptureImageActivity capture;
    private Intent consentRequest;

    @Before
    public void tapScreenshot() {
        Host.playable(R.raw.camera_sound);
        capture = (ScreenCaptureImageActivity) Host.tapFloatingButton(R.id.btn_screenshot);
        assertFalse(ScreenRecorderService.floatingView.isAttachedToWindow());
        consentRequest = shadowOf(capture).getNextStartedActivityForResult().intent;
    }

    @Test
    public void savesTheRenderedFrameAndPutsTheButtonBack() throws Exception {
        shadowOf(capture).receiveResult(consentRequest, Activity.RESULT_OK, Host.consent());
        // The activity finishes right after consent, before any frame arrives. The saving happens
        // after that.
        assertTrue(capture.isFinishing());
        Host.idleFor(500);

        // RGBA, green above and magenta below: colours that read alike in this host's BGRA bitmaps.
        int size = capture.disWidth * capture.disHeight;
        // Four bytes per pixel, for a full frame of disWidth by disHeight.
        ByteBuffer pixels = ByteBuffer.allocateDirect(size * 4);
        for (int i = 0; i < size; i++) {
            // With an even height, size / 2 falls on a row boundary. The top half gets the first
            // colour and the bottom half the second.
            pixels.putInt(i < size / 2 ? 0x00FF00FF : 0xFF00FFFF);
        }
        // Rewinding lets the frame be read from its first byte rather than from the end the loop
        // left.
        pixels.rewind();
        Host.renderFrame(capture, pixels);
        Host.idleFor(100);

        File[] saved = screenshots.listFiles();
        assertEquals(1, saved.length);
        // The file name is made only of digits and dashes, followed by .png.
        assertTrue(saved[0].getName().matches("[-0-9]+\\.png"));
        Bitmap png;
        try (FileInputStream in = new FileInputStream(saved[0])) {
            png = BitmapFactory.decodeStream(in);
        }
        assertEquals(capture.disWidth, png.getWidth());
        assertEquals(Color.GREEN, png.getPixel(0, 0));
        // The top-left and bottom-right pixels show that both halves were saved in order and not
        // mixed up.
        assertEquals(Color.MAGENTA, png.getPixel(capture.disWidth - 1, capture.disHeight - 1));
        assertTrue(ScreenRecorderService.floatingView.isAttachedToWindow());
    }

    @Test
    public void refusedConsentSavesNothingAndPutsTheButtonBack() {
        shadowOf(capture).receiveResult(consentRequest, Activity.RESULT_CANCELED, null);
        Host.idleFor(1000);
        assertTrue(capture.isFinishing());
        // Refusing consent leaves even the screenshot folder uncreated.
        assertFalse(screenshots.exists());
        assertTrue(ScreenRecorderService.floatingView.isAttachedToWindow());
    }
}
