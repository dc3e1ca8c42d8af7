package app.corner.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;

import app.corner.screenshotcapture.Host;
import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.service.ScreenRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureImageActivityTest {
    private final File screenshots =
            new File(Environment.getExternalStorageDirectory(), "Screenshot Capture/MyScreenshots");
    private ScreenCaptureImageActivity capture;
    private Intent consentRequest;

    @Before
    public void tapScreenshot() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + Host.app().getPackageName() + "/" + R.raw.camera_sound),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        Robolectric.buildService(ScreenRecorderService.class).create();
        ScreenRecorderService.floatingView.findViewById(R.id.btn_screenshot).performClick();
        capture = (ScreenCaptureImageActivity) Host.next();
        Host.idleFor(100);
        assertFalse(ScreenRecorderService.floatingView.isAttachedToWindow());
        consentRequest = shadowOf(capture).getNextStartedActivityForResult().intent;
    }

    /**
     * The frame that the host renders into the reader, RGBA: green above, magenta below, colours
     * that read alike in this host's BGRA bitmaps.
     */
    private Image frame(int width, int height) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        for (int i = 0; i < width * height; i++) {
            pixels.putInt(i < width * height / 2 ? 0x00FF00FF : 0xFF00FFFF);
        }
        pixels.rewind();
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(pixels);
        when(plane.getPixelStride()).thenReturn(4);
        when(plane.getRowStride()).thenReturn(width * 4);
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[]{plane});
        return image;
    }

    @Test
    public void savesTheRenderedFrameAndPutsTheButtonBack() throws Exception {
        shadowOf(capture).receiveResult(consentRequest, Activity.RESULT_OK, Host.consent());
        assertTrue(capture.isFinishing());
        Host.idleFor(500);

        ImageReader.OnImageAvailableListener listener =
                ReflectionHelpers.getField(capture.imageReader, "mListener");
        ImageReader rendered = mock(ImageReader.class);
        Image image = frame(capture.disWidth, capture.disHeight);
        when(rendered.acquireLatestImage()).thenReturn(image);
        capture.imageReader = rendered;
        listener.onImageAvailable(rendered);
        Host.idleFor(100);

        File[] saved = screenshots.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("[-0-9]+\\.png"));
        Bitmap png;
        try (FileInputStream in = new FileInputStream(saved[0])) {
            png = BitmapFactory.decodeStream(in);
        }
        assertEquals(capture.disWidth, png.getWidth());
        assertEquals(Color.GREEN, png.getPixel(0, 0));
        assertEquals(Color.MAGENTA, png.getPixel(capture.disWidth - 1, capture.disHeight - 1));
        assertTrue(ScreenRecorderService.floatingView.isAttachedToWindow());
    }

    @Test
    public void refusedConsentSavesNothing() {
        shadowOf(capture).receiveResult(consentRequest, Activity.RESULT_CANCELED, null);
        Host.idleFor(1000);
        assertTrue(capture.isFinishing());
        assertFalse(screenshots.exists());
    }
}
