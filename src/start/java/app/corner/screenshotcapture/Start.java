package app.corner.screenshotcapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.corner.screenshotcapture.SplashExit.moreapps.Apis;

import com.sun.net.httpserver.HttpServer;

import moreapps.MoreAppsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric from its launcher intent, with the more-apps stand-in serving on
 * this machine, then taps the views named in -Dtaps (ids, comma-separated) one after another.
 * Each screen's texts are printed and its window written to target/start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = MoreAppsServer.start(Apis.GLOB_ID, Integer.getInteger("moreapps.port", 0));
        Apis.Host = "http://127.0.0.1:" + server.getAddress().getPort() + "/diversity/service/app_link/";
        Activity screen = Host.launch();
        final RecyclerView apps = screen.findViewById(R.id.rvApps);
        Host.idleUntil(() -> apps.getChildCount() > 0);
        show(screen, 1);

        String[] taps = System.getProperty("taps", "").split(",");
        for (int i = 0; i < taps.length && !taps[i].isEmpty(); i++) {
            screen.findViewById(screen.getResources().getIdentifier(taps[i], "id",
                                                                   screen.getPackageName()))
                  .performClick();
            Host.idleFor(100);
            Intent opened = shadowOf(Host.app()).getNextStartedActivity();
            if (opened != null && opened.getComponent() != null) {
                screen = Host.start(opened);
            } else if (opened != null) {
                System.out.println("opened the system's " + opened.getAction());
            }
            show(screen, i + 2);
        }
        server.stop(0);
    }

    private static void show(Activity screen, int number) throws Exception {
        Host.idleFor(100);
        View window = screen.getWindow().getDecorView();
        System.out.println("== screen " + number + ": " + screen.getClass().getSimpleName());
        printTexts(window);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                                             Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        String file = "target/start-" + number + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
