package app.corner.screenshotcapture.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Reads the default display and makes frozen copies of a reading.
 */
public class DisplayInfoFactory {

    public static DisplayInfo getDisplayInfo(Context context) {
        DisplayManager displayManager =
                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Always the default display; secondary displays are never read here.
        return new DisplayInfo(displayManager.getDisplay(Display.DEFAULT_DISPLAY));
    }

    /**
     * A copy that keeps its values until refreshed, whatever the display does meanwhile.
     */
    public static DisplayInfo createSnapshot(DisplayInfo info) {
        return new DisplayInfo(info);
    }
}
