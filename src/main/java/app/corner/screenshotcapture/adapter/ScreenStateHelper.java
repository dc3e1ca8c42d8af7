/*
 * Spinner adapter of resolution strings built by create: the default display's real size first,
 * then the four preset sizes. All of them are laid out by resolution for the given orientation,
 * with duplicates dropped. getPosition(DisplayInfo) looks an entry up by the info's raw width and
 * height.
 */
package app.corner.screenshotcapture.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ArrayAdapter;

import app.corner.screenshotcapture.utils.DisplayInfo;
import app.corner.screenshotcapture.utils.DisplayInfoFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The resolutions offered for recording, as "WIDTHxHEIGHT": the display's own size, then the
 * common 16:9 sizes, each turned to the orientation.
 */
public class ScreenStateHelper extends ArrayAdapter<String> {
    /**
     * Each pair may be given in either order, since resolution sorts the two sides.
     */
    private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {854, 480}, {640, 360}};

    ScreenStateHelper(Context context, List<String> resolutions) {
        super(context, android.R.layout.simple_spinner_item, resolutions);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public static ScreenStateHelper create(Context context, int orientation) {
        DisplayInfo info = DisplayInfoFactory.getDisplayInfo(context);
        List<String> resolutions = new ArrayList<>();
        // The display's own size is added first, so it always sits at position 0.
        resolutions.add(resolution(info.width, info.height, orientation));
        for (int[] size : SIZES) {
            String resolution = resolution(size[0], size[1], orientation);
            // Duplicates are compared as oriented strings. For example, a 1080x1920 display in
            // portrait gives 1080x1920, and the 1920x1080 preset becomes the same string and is
            // skipped, leaving four entries.
            if (!resolutions.contains(resolution)) {
                resolutions.add(resolution);
            }
        }
        return new ScreenStateHelper(context, resolutions);
    }

    /**
     * In portrait the shorter side is the width, otherwise the longer one.
     */
    private static String resolution(int a, int b, int orientation) {
        int shorter = Math.min(a, b);
        int longer = Math.max(a, b);
        // For example, 1920 and 1080 become 1080x1920 in portrait, and 1920x1080 for landscape or
        // any other value.
        return orientation == Configuration.ORIENTATION_PORTRAIT ? shorter + "x" + longer
                                                                  : longer + "x" + shorter;
    }

    public int getPosition(DisplayInfo info) {
        // The key uses width and height unsorted, so it matches only if the display's current
        // layout agrees with the orientation the list was built for; otherwise
        // ArrayAdapter.getPosition returns -1.
        return getPosition(info.width + "x" + info.height);
    }
}
