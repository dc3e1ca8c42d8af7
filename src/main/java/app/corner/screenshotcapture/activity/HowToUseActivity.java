/*
 * Shows a static help screen whose back button acts like the system back key, and selects the note
 * text so a marquee layout can scroll it.
 */
package app.corner.screenshotcapture.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.corner.screenshotcapture.R;

public class HowToUseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use);

        findViewById(R.id.btn_back).setOnClickListener(new BackButtonListener());
        findViewById(R.id.tvNote).setSelected(true);
    }

    class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

}
