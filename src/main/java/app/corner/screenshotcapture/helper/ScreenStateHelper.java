package app.corner.screenshotcapture.helper;

import android.app.Activity;

/**
 * Applies the window state RecordActivity asks for, as system UI visibility flags.
 */
public class ScreenStateHelper {

    public static void applyState(Activity activity, int state) {
        // The state replaces all earlier visibility flags rather than merging with them.
        activity.getWindow().getDecorView().setSystemUiVisibility(state);
    }
}
