package app.corner.screenshotcapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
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
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Brings up the activity that an intent names, as the system does. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                                                  .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Brings up the next activity that the app started. */
    public static Activity next() {
        return start(shadowOf(app()).getNextStartedActivity());
    }

    /** The screen-capture dialog's result when the user agrees. */
    public static Intent consent() {
        final Compatibility.BehaviorChangeDelegate device = Compatibility.getBehaviorChangeDelegate();
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long change) {
                return change != MEDIA_PROJECTION_REQUIRES_CALLBACK && device.isChangeEnabled(change);
            }
        });
        final Binder token = new Binder();
        final Object projection = Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return token;
                    }
                    if (type == boolean.class) {
                        return true;
                    }
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                });
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) projection;
            }
        };
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idleFor(50);
        }
    }
}
