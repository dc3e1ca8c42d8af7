/*
 * Drives a full run: start points Apis.Host at a local HTTP server, launches the app and waits for
 * the apps grid to fill. For each tap it finds the view, clicks it, and lets answer play the
 * system's part. It then drops finished activities before show prints and pictures the top screen.
 * The screens deque mirrors the activity stack: answer pushes each in-app activity it brings up,
 * and start pops finished ones down to one. find and show read attached windows from
 * WindowManagerGlobal's hidden list and notifications from the shadow NotificationManager.
 */
package app.corner.screenshotcapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.corner.screenshotcapture.SplashExit.moreapps.Apis;
import app.corner.screenshotcapture.activity.ScreenCaptureImageActivity;

import com.sun.net.httpserver.HttpServer;

import moreapps.MoreAppsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the app in Robolectric from its launcher intent, with the more-apps stand-in serving on
 * this machine, then taps the views named in -Dtaps (ids, comma-separated) in turn, on the top
 * window or notification that shows them. Between taps it does the system's part: it runs what
 * the app starts, and the user allows drawing over other apps and screen capture; the screen
 * below is what a capture renders. Each screen's texts are printed, its window written to
 * target/start-N.png, and at the end the files that the app wrote.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The head is the screen the user sees; the tail is the activity from the launcher intent.
     */
    private final ArrayDeque<Activity> screens = new ArrayDeque<>();
    /**
     * The latest toast stays readable after it has been shown, so it is compared by reference here
     * to print each toast only once.
     */
    private CharSequence lastToast;

    @Test
    public void start() throws Exception {
        // Port 0, used unless moreapps.port is set, lets the system pick a free port, which is
        // read back on the next line.
        HttpServer server = MoreAppsServer.start(Apis.GLOB_ID, Integer.getInteger("moreapps.port", 0));
        // Host must be set before launch, since the starting screen reads it as soon as it begins
        // loading.
        Apis.Host = "http://127.0.0.1:" + server.getAddress().getPort() + "/diversity/service/app_link/";
        // Registers R.raw.camera_sound with the shadow media player so the app can play that
        // resource.
        Host.playable(R.raw.camera_sound);
        screens.push(Host.launch());
        final RecyclerView apps = screens.peek().findViewById(R.id.rvApps);
        // The load runs on a real background thread and posts its result, so the main looper has
        // to be run until the grid has children.
        Host.idleUntil(() -> apps.getChildCount() > 0);
        show(1);

        // An unset or empty property splits to one empty string, and the loop stops at the first
        // empty entry, so then only screen 1 is shown.
        String[] taps = System.getProperty("taps", "").split(",");
        for (int i = 0; i < taps.length && !taps[i].isEmpty(); i++) {
            System.out.println("tap " + taps[i]);
            find(taps[i]).performClick();
            // Lets work posted by the click run before answer reads the started services and
            // activities.
            Host.idleFor(100);
            answer();
            // Keeps at least one entry even if it is finishing, as after finishAffinity, so show
            // still has a screen to print.
            while (screens.size() > 1 && screens.peek().isFinishing()) {
                screens.pop();
            }
            // Numbering continues from 2, because the first screen was number 1.
            show(i + 2);
        }
        // Lists every regular file under the shadow external storage, so the run ends with what
        // the app saved there.
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("written: " + file));
        }
        server.stop(0);
    }

    private static List<View> windows() {
        // mViews holds every attached root view in the order it was added, so later entries are
        // newer windows.
        return ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The view with that id on the top window that shows it, else on a notification. */
    private View find(String name) {
        int id = Host.app().getResources().getIdentifier(name, "id", Host.app().getPackageName());
        List<View> windows = windows();
        // Windows are searched newest first, so an id present on both an app screen and the
        // later-added floating panel resolves to the panel.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        for (Notification notification : notifications()) {
            // Each notification's RemoteViews is inflated into a fresh view hierarchy just to
            // search it for the id.
            View view = notification.contentView.apply(Host.app(), null).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("nothing on the screen is " + name);
    }

    /** Runs what the app started, as the system and the user do. */
    private void answer() throws Exception {
        Intent started;
        // Each started service is created with its intent, which for ScreenRecorderService means
        // onCreate adds the floating panel; only create runs.
        while ((started = shadowOf(Host.app()).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                                          .asSubclass(Service.class), started).create();
            System.out.println("started " + started.getComponent().getShortClassName());
        }
        // Built here so filterEquals can recognise the consent request by action and component,
        // whatever extras the app's request carries.
        Intent capture = ((MediaProjectionManager) Host.app().getSystemService(
                Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        while ((started = shadowOf(Host.app()).getNextStartedActivity()) != null) {
            // Only explicit intents for this package become screens; implicit ones such as
            // ACTION_VIEW fall to the branches below.
            if (started.getComponent() != null
                && started.getComponent().getPackageName().equals(Host.app().getPackageName())) {
                screens.push(Host.start(started));
            } else if (started.filterEquals(capture)) {
                System.out.println("the user allows screen capture");
                // Pushed entries sit at the head, so index 1 is the screen below the capturing
                // activity, the one its frame will show; at least two screens are needed.
                Activity below = screens.toArray(new Activity[0])[1];
                // Delivers RESULT_OK and the projection data to the top activity, as if it came
                // back from the system dialog.
                shadowOf(screens.peek()).receiveResult(started, Activity.RESULT_OK, Host.consent());
                Host.idleFor(3100);
                // Only a screenshot capture is handed a frame; a recording gets none.
                if (screens.peek() instanceof ScreenCaptureImageActivity) {
                    ScreenCaptureImageActivity capturing = (ScreenCaptureImageActivity) screens.peek();
                    // The frame uses the capture's disWidth and disHeight so its buffer matches
                    // the row stride renderFrame reports, width times 4 bytes.
                    Bitmap frame = picture(below, capturing.disWidth, capturing.disHeight);
                    ByteBuffer pixels = ByteBuffer.allocateDirect(frame.getByteCount());
                    frame.copyPixelsToBuffer(pixels);
                    // copyPixelsToBuffer leaves the position at the end; rewinding lets the
                    // plane's reader start at the first pixel.
                    pixels.rewind();
                    Host.renderFrame(capturing, pixels);
                }
            } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
                System.out.println("the user allows drawing over other apps");
                // The app is not notified of the grant, so start has to be tapped again for the
                // service to run.
                ShadowSettings.setCanDrawOverlays(true);
            } else {
                System.out.println("opened " + started);
            }
        }
    }

    private static Bitmap picture(Activity screen, int width, int height) {
        // ARGB_8888 takes 4 bytes per pixel; for example, 1080x1920 needs 8,294,400 bytes.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Only this activity's view tree is drawn; other windows, such as the floating panel, are
        // not in the picture.
        screen.getWindow().getDecorView().draw(new Canvas(picture));
        return picture;
    }

    private void show(int number) throws Exception {
        Host.idleFor(100);
        Activity screen = screens.peek();
        System.out.println("== screen " + number + ": " + screen.getClass().getSimpleName());
        View window = screen.getWindow().getDecorView();
        printTexts("  ", window);
        for (View view : windows()) {
            // Only overlay-type windows, like the floating panel, are labelled as over other apps;
            // the app's own screen is printed through its decor view above.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                printTexts("  over other apps: ", view);
            }
        }
        for (Notification notification : notifications()) {
            printTexts("  notification: ", notification.contentView.apply(Host.app(), null));
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("  toast: " + toast);
            lastToast = toast;
        }
        String file = "target/start-" + number + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The picture uses the decor view's laid-out size, not a capture's display size.
            picture(screen, window.getWidth(), window.getHeight())
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }

    private static void printTexts(String prefix, View view) {
        // Invisible and gone views are skipped along with their whole subtree, so hidden text is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so only views that show words produce lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(prefix + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(prefix, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
