/*
 * Shows and stores the recording settings: audio on or off, a bitrate from 1 to 8, a resolution
 * and an orientation. initViews binds the views and loads audio and bitrate from the "settings"
 * preferences. applyConfiguration then fills the orientation spinner and, through
 * setupResolutions, the resolution spinner from the current display. Spinner listeners copy the
 * picked items into fields and labels, and onPause writes all four values back to the same
 * preferences.
 */
package app.corner.screenshotcapture.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.adapter.OrientationAdapter;
import app.corner.screenshotcapture.adapter.ScreenStateHelper;
import app.corner.screenshotcapture.utils.DisplayInfo;
import app.corner.screenshotcapture.utils.DisplayInfoFactory;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity {
    ImageView btn_back;
    TextView resolutionText;
    TextView orientationText;
    Spinner resolutionSpinner;
    Spinner orientationSpinner;
    Switch audio;
    Spinner bitRate;
    EditText bitRateES;
    ScreenStateHelper state;
    OrientationAdapter orientationAdapter;
    String resolution;
    String orientation;
    /**
     * Display snapshot taken once; applyConfiguration refreshes it only when its rotation differs
     * from the live display's.
     */
    private DisplayInfo info;

    /**
     * The orientation adapter is rebuilt from the given configuration on each call, and the
     * spinner starts on its "ORIENTATION_CURRENT" entry.
     */
    private void applyConfiguration(Configuration configuration) {
        DisplayInfo current = DisplayInfoFactory.getDisplayInfo(this);
        if (this.info == null) {
            this.info = DisplayInfoFactory.createSnapshot(current);
        } else if (current.getRotation() != this.info.getRotation()) {
            this.info.refresh();
        }

        this.orientationAdapter = OrientationAdapter.create(this, configuration);
        this.orientationSpinner.setAdapter(this.orientationAdapter);

        this.orientationSpinner.setSelection(this.orientationAdapter.getPosition("ORIENTATION_CURRENT"));

        this.orientationSpinner.setOnItemSelectedListener(new OrientationSelectedListener());


        // The preselected resolution is looked up from info, so info must be set first, as done
        // above.
        setupResolutions(configuration.orientation);
    }

    @SuppressLint("ResourceType")
    private void initViews() {
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bitRate = findViewById(R.id.spinnerBitRate);
        bitRateES = findViewById(R.id.videoBitrate);
        resolutionSpinner = findViewById(R.id.spinnerResolution);
        orientationSpinner = findViewById(R.id.spinnerOrientation);
        resolutionText = findViewById(R.id.tvResolution);
        orientationText = findViewById(R.id.tvOrientation);
        audio = findViewById(R.id.audio);

        // Same file and keys that saveSettings writes; audio defaults to on and bitrate to 8.
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        boolean isEnableAudio = preferences.getBoolean("audio", true);
        if (isEnableAudio) {
            audio.setChecked(true);
        } else {
            audio.setChecked(false);
        }

        audio.setOnCheckedChangeListener(new AudioCheckedListener());

        // Bitrate choices are the strings "1" to "8"; saveSettings parses the selection back with
        // Integer.parseInt, so every entry must stay numeric.
        List<String> listB = new ArrayList<>();
        listB.add("1");
        listB.add("2");
        listB.add("3");
        listB.add("4");
        listB.add("5");
        listB.add("6");
        listB.add("7");
        listB.add("8");

        ArrayAdapter<String> dataAdapterA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listB);
        dataAdapterA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitRate.setAdapter(dataAdapterA);
        // The stored int is turned back into a string to find its position, e.g. the default 8
        // selects the last entry.
        bitRate.setSelection(dataAdapterA.getPosition(String.valueOf(preferences.getInt("bitrate", 8))));

        // Does nothing; the choice is read from the spinner itself in saveSettings.
        bitRate.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int selectedItem, long selectedId) {
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * Replaces the resolution adapter with one built for the given orientation and selects the
     * entry that matches info.
     */
    public void setupResolutions(int orientation) {

        this.state = ScreenStateHelper.create(this, orientation);
        resolutionSpinner.setAdapter(this.state);
        resolutionSpinner.setSelection(state.getPosition(this.info));

        resolutionSpinner.setOnItemSelectedListener(new ResolutionSelectedListener());

    }

    /**
     * resolution and orientation hold whatever the spinner listeners last stored, while audio and
     * bitrate are read straight from the widgets; commit writes before returning.
     */
    public void saveSettings() {
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("audio", audio.isChecked());
        String selectBitrate = bitRate.getSelectedItem().toString();
        editor.putInt("bitrate", Integer.parseInt(selectBitrate));
        editor.putString("resolution", resolution);
        editor.putString("orientation", orientation);
        editor.commit();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
        applyConfiguration(getResources().getConfiguration());
    }

    @Override
    public void onPause() {
        saveSettings();
        super.onPause();
    }

    /**
     * Opens LandingActivity without calling super, so this activity is not finished here; the
     * on-screen back button routes here too.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(SettingActivity.this, LandingActivity.class);
        startActivity(intent);
    }

    /**
     * Keeps the picked entry's text in resolution for saveSettings and shows it in the label.
     */
    class ResolutionSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

        ResolutionSelectedListener() {
        }

        @Override
        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
            resolution = parent.getItemAtPosition(position).toString();
            resolutionText.setText(resolution);
        }

        @Override
        public void onNothingSelected(android.widget.AdapterView<?> parent) {

        }
    }

    class OrientationSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

        OrientationSelectedListener() {
        }

        @Override
        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
            orientation = parent.getItemAtPosition(position).toString();
            orientationText.setText(orientation);

        }

        @Override
        public void onNothingSelected(android.widget.AdapterView<?> parent) {

        }
    }

    /**
     * Only shows a toast; the switch state itself is stored by saveSettings.
     */
    class AudioCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                Toast.makeText(getApplicationContext(), "Video Sound Enabled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Video Sound Disabled", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
