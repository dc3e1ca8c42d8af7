/*
 * Drives the start screen and the exit screen under Robolectric. The first test runs a
 * MoreAppsServer on a free loopback port and points Apis.Host at it, so the start screen's app
 * list fills from the served JSON. The second test points Apis.Host at a port with nothing
 * listening, so the list has to stay empty. Each test then checks that the start or exit buttons
 * still lead on. emptyList clears the shared app list before each test, and stopServer shuts down
 * any server a test started.
 */
package app.corner.screenshotcapture.SplashExit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.corner.screenshotcapture.Host;
import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.SplashExit.moreapps.Apis;
import app.corner.screenshotcapture.activity.LandingActivity;

import com.sun.net.httpserver.HttpServer;

import moreapps.MoreAppsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {
    /**
     * Only the test that serves the list sets this, so it stays null for the other tests.
     */
    private HttpServer server;

    @Before
    public void emptyList() {
        // Apis.apps_list is static, so without this, entries from an earlier test could reach the
        // adapter.
        Apis.apps_list.clear();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void startScreenListsServedAppsOpensThemAndStarts() throws Exception {
        // Port 0 lets the system choose a free port. The server sends its JSON only for a path
        // ending in "/" + GLOB_ID and answers 404 to any other path.
        server = MoreAppsServer.start(Apis.GLOB_ID, 0);
        Apis.Host = "http://127.0.0.1:" + server.getAddress().getPort() + "/diversity/service/app_link/";
        Activity start = Host.launch();
        assertTrue(start instanceof ad_StartingActivity);
        final RecyclerView list = start.findViewById(R.id.rvApps);
        // The list fills asynchronously, so the test waits until both served rows are bound before
        // reading them.
        Host.idleUntil(() -> list.getChildCount() == 2);

        assertEquals("Quick Notes", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText());
        assertEquals("Photo Frames", ((TextView) list.getChildAt(1).findViewById(R.id.txtName)).getText());
        // The second row's icon must open that app's link with ACTION_VIEW, not another screen of
        // this app.
        list.getChildAt(1).findViewById(R.id.ivApp).performClick();
        Intent view = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://apps.example/photo-frames", view.getDataString());

        start.findViewById(R.id.btn_start).performClick();
        assertTrue(Host.next() instanceof LandingActivity);
    }

    @Test
    public void withNothingServingTheListStaysEmptyAndStartWorks() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // fetch is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Apis.Host = "http://127.0.0.1:" + closedPort + "/";
        Activity start = Host.launch();
        // The refused request fails on another thread in real time, so the test waits before
        // idling the looper.
        Thread.sleep(500);
        Host.idleFor(100);
        assertEquals(0, ((RecyclerView) start.findViewById(R.id.rvApps)).getAdapter().getItemCount());

        start.findViewById(R.id.btn_start).performClick();
        assertTrue(Host.next() instanceof LandingActivity);
    }

    @Test
    public void exitScreenFromBackExitsOrReturns() {
        Activity landing = Host.start(new Intent(Host.app(), LandingActivity.class));
        landing.onBackPressed();
        Activity exit = Host.next();
        assertTrue(exit instanceof ad_CloseActivity);
        // Cancel must finish only the exit screen and leave the landing screen running.
        exit.findViewById(R.id.btn_cancel).performClick();
        assertTrue(exit.isFinishing());
        assertFalse(landing.isFinishing());

        landing.onBackPressed();
        exit = Host.next();
        exit.findViewById(R.id.btn_exit).performClick();
        assertTrue(exit.isFinishing());
    }
}
