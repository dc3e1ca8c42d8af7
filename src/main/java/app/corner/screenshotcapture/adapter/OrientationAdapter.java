/*
 * Spinner adapter of two plain label strings: ORIENTATION_CURRENT first, then whichever of
 * portrait or landscape the given configuration is not in.
 */
package app.corner.screenshotcapture.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ArrayAdapter;

import java.util.Arrays;

/**
 * The orientations offered for recording: the current one first, then the other.
 */
public class OrientationAdapter extends ArrayAdapter<String> {

    OrientationAdapter(Context context, String... orientations) {
        super(context, android.R.layout.simple_spinner_item, Arrays.asList(orientations));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public static OrientationAdapter create(Context context, Configuration configuration) {
        // Any orientation other than portrait, undefined included, counts as landscape, so the
        // second entry is then ORIENTATION_PORTRAIT.
        String other = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                       ? "ORIENTATION_LANDSCAPE" : "ORIENTATION_PORTRAIT";
        return new OrientationAdapter(context, "ORIENTATION_CURRENT", other);
    }
}
