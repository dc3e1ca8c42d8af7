package app.corner.screenshotcapture;

import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;

import app.corner.screenshotcapture.activity.ScreenCaptureImageActivity;
import app.corner.screenshotcapture.service.ScreenRecorderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part: what the launcher, the system and the screen-capture dialog hand to the app.
 */
public class Host {
    /** MediaProjection.MEDIA_PROJECTION_REQUIRES_CALLBACK, off on a device for a target of 28. */
    static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity of the manifest's launcher intent, as a launcher does. */
    public static Activity launch() {
        // Follows whichever activity the manifest marks as launcher.
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Brings up the activity that an intent names, as the system does. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                                                  .asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Brings up the next activity that the app started. */
    public static Activity next() {
        // If nothing was started, getNextStartedActivity returns null and start throws.
        return start(shadowOf(app()).getNextStartedActivity());
    }

    /** Runs the floating button's service, as the system does, and taps one of its buttons. */
    public static Activity tapFloatingButton(int button) {
        // Each call creates a new service, which overwrites the statics with a new floating view.
        Robolectric.buildService(ScreenRecorderService.class).create();
        ScreenRecorderService.floatingView.findViewById(button).performClick();
        Activity activity = next();
        idleFor(100);
        return activity;
    }

    /** The screen-capture dialog's result when the user agrees. */
    public static Intent consent() {
        // Wraps the current delegate so every other change keeps its own answer.
        final Compatibility.BehaviorChangeDelegate device = Compatibility.getBehaviorChangeDelegate();
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long change) {
                // Turns off only the callback requirement, so the projection can start without a
                // registered callback.
                return change != MEDIA_PROJECTION_REQUIRES_CALLBACK && device.isChangeEnabled(change);
            }
        });
        // The same token answers every asBinder call, so the projection keeps one identity.
        final Binder token = new Binder();
        final Object projection = Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return token;
                    }
                    // Every boolean question put to the projection answers true. Numbers answer
                    // zero and objects null.
                    if (type == boolean.class) {
                        return true;
                    }
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                });
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Hands out the proxy itself, as an in-process binder does, instead of a remote
                // stub.
                return (IInterface) projection;
            }
        };
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }

    /**
     * Renders a frame into the capture's ImageReader, as the virtual display does, and tells the
     * reader's listener; Robolectric's own reader gives no readable frame.
     */
    public static void renderFrame(ScreenCaptureImageActivity capture, ByteBuffer pixels) {
        ImageReader.OnImageAvailableListener listener =
                ReflectionHelpers.getField(capture.imageReader, "mListener");
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(pixels);
        // Four bytes per pixel, to match the caller's ARGB_8888 frame. Rows are unpadded, so a
        // 1080-wide frame has a row stride of 4320.
        when(plane.getPixelStride()).thenReturn(4);
        when(plane.getRowStride()).thenReturn(capture.disWidth * 4);
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[]{plane});
        ImageReader real = capture.imageReader;
        ImageReader rendered = mock(ImageReader.class);
        when(rendered.acquireLatestImage()).thenReturn(image);
        doAnswer(call -> {
            // Closing the mock closes the real reader too, so it is not left open.
            real.close();
            return null;
        }).when(rendered).close();
        // The activity's field is swapped as well, for code that reads the field instead of the
        // listener's argument.
        capture.imageReader = rendered;
        listener.onImageAvailable(rendered);
    }

    /** Lets the media player play a raw resource of the app, as a device's decoder does. */
    public static void playable(int raw) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app().getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms make five seconds. Sleeping lets the background thread progress
        // while the looper runs what it posted. If the condition never holds, this returns without
        // failing.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idleFor(50);
        }
    }
}
