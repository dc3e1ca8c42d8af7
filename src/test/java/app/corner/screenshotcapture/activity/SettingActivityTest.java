/*
 * Checks the settings screen and the resolution and orientation lists it uses. The first test
 * saves audio and bitrate values, opens SettingActivity, changes both controls, and pauses. It
 * then checks that the values were stored and that a newly built RecordActivity reads them back.
 * The second test checks that ScreenStateHelper lists each resolution with its sides in the order
 * the orientation needs, and that OrientationAdapter offers the current orientation and then the
 * opposite one.
 */
package app.corner.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import app.corner.screenshotcapture.Host;
import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.adapter.OrientationAdapter;
import app.corner.screenshotcapture.adapter.ScreenStateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingActivityTest {

    /**
     * Reads the adapter's items in order so the whole list can be compared with a single equals.
     */
    private static List<String> items(ArrayAdapter<String> adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void showsSavedSettingsAndStoresChangesOnPause() {
        SharedPreferences settings = Host.app().getSharedPreferences("settings", 0);
        settings.edit().putBoolean("audio", true).putInt("bitrate", 5).commit();
        ActivityController<SettingActivity> controller =
                Robolectric.buildActivity(SettingActivity.class, new Intent()).setup();
        SettingActivity activity = controller.get();

        Switch audio = activity.findViewById(R.id.audio);
        Spinner bitRate = activity.findViewById(R.id.spinnerBitRate);
        assertTrue(audio.isChecked());
        assertEquals("5", bitRate.getSelectedItem());
        // On this 360 by 640 dp xhdpi screen, the resolution selected at first is the display's
        // own 720 by 1280 pixels.
        assertEquals("720x1280", ((Spinner) activity.findViewById(R.id.spinnerResolution)).getSelectedItem());

        audio.setChecked(false);
        // Selecting position 2 ends up stored as 3, so the saved value is the item and not its
        // position.
        bitRate.setSelection(2);
        // The changes are written only when the activity pauses. Before that, the stored values
        // stay as they were.
        controller.pause();
        assertFalse(settings.getBoolean("audio", true));
        assertEquals(3, settings.getInt("bitrate", 0));

        // A newly built RecordActivity reads the stored settings, so it sees audio off and bitrate
        // 3.
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertFalse(record.audioEnabled);
        assertEquals(3, record.bitRate);
    }

    @Test
    public void listsFollowTheOrientation() {
        // Portrait lists each size as the shorter side by the longer. Landscape swaps the two
        // sides of every entry, for example 720x1280 becomes 1280x720.
        assertEquals(Arrays.asList("720x1280", "1080x1920", "480x854", "360x640"),
                     items(ScreenStateHelper.create(Host.app(), Configuration.ORIENTATION_PORTRAIT)));
        assertEquals(Arrays.asList("1280x720", "1920x1080", "854x480", "640x360"),
                     items(ScreenStateHelper.create(Host.app(), Configuration.ORIENTATION_LANDSCAPE)));

        Configuration configuration = new Configuration();
        configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
        // The second entry is always the orientation opposite to the one the configuration
        // reports.
        assertEquals(Arrays.asList("ORIENTATION_CURRENT", "ORIENTATION_LANDSCAPE"),
                     items(OrientationAdapter.create(Host.app(), configuration)));
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        assertEquals(Arrays.asList("ORIENTATION_CURRENT", "ORIENTATION_PORTRAIT"),
                     items(OrientationAdapter.create(Host.app(), configuration)));
    }
}
