package app.corner.screenshotcapture.utils;

import android.graphics.Point;
import android.view.Display;

/**
 * The real size of a display at its rotation when last read.
 */
public class DisplayInfo {
    /**
     * Public and writable, and refresh() overwrites them.
     */
    public int width;
    public int height;
    private int rotation;
    private final Display display;

    DisplayInfo(Display display) {
        this.display = display;
        // Reads the display at once, so a new info never has unset sizes.
        refresh();
    }

    DisplayInfo(DisplayInfo other) {
        // The copy shares the Display, so calling refresh() on it reads the live display again.
        display = other.display;
        width = other.width;
        height = other.height;
        rotation = other.rotation;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Reads size and rotation again from the display this info was taken from.
     */
    public void refresh() {
        Point size = new Point();
        // getRealSize counts system decorations such as the navigation bar, unlike getSize.
        display.getRealSize(size);
        width = size.x;
        height = size.y;
        rotation = display.getRotation();
    }
}
