/*
 * Exit screen: lists the shared Apis.apps_list in a three-column grid and offers two ways out. The
 * exit button finishes the whole task affinity, while the cancel button finishes only this screen.
 * Tapping an app entry opens its URL through onSCItemClick, the listener this activity implements.
 */
package app.corner.screenshotcapture.SplashExit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.SplashExit.moreapps.Apis;
import app.corner.screenshotcapture.SplashExit.moreapps.CloseListAdapter;
import app.corner.screenshotcapture.SplashExit.moreapps.SCItemClickListener;

/**
 * The exit screen: lists other apps, closes the app or goes back to the main screen.
 */
public class ad_CloseActivity extends AppCompatActivity implements SCItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity_close);

        RecyclerView recyclerView = findViewById(R.id.rvApps);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The list is whatever ad_StartingActivity loaded into the static Apis.apps_list; this
        // screen never fetches it, so after a failed load the grid is empty.
        recyclerView.setAdapter(new CloseListAdapter(this, Apis.apps_list));

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity also finishes the activities below this one in the task that
                // share its affinity, so the landing and starting screens close too.
                finishAffinity();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this screen is popped, so the LandingActivity that opened it on back shows
                // again.
                finish();
            }
        });
    }

    @Override
    public void onSCItemClick(String url) {
        // ACTION_VIEW on the parsed URL leaves the choice of the handling app to the system.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
