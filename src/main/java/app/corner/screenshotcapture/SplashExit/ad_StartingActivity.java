/*
 * Launcher screen: shows the shared more-apps list in a three-column grid, and its start button
 * opens LandingActivity. When Apis.apps_list is still empty on create, LoadAppsTask fetches a JSON
 * array on a background thread and parses it into MoreHolder items. It then posts them to the main
 * thread, which appends them to the static list and refreshes the adapter. Because the list is
 * static, ad_CloseActivity shows the same entries, and a recreated activity does not fetch again
 * once the list is filled.
 */
package app.corner.screenshotcapture.SplashExit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.SplashExit.moreapps.Apis;
import app.corner.screenshotcapture.SplashExit.moreapps.MoreHolder;
import app.corner.screenshotcapture.SplashExit.moreapps.SCAdapter;
import app.corner.screenshotcapture.SplashExit.moreapps.SCItemClickListener;
import app.corner.screenshotcapture.activity.LandingActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The launcher screen: lists other apps and opens the main screen from its start button.
 */
public class ad_StartingActivity extends AppCompatActivity implements SCItemClickListener {
    /**
     * Kept as a field so the background load can call notifyDataSetChanged on it once the entries
     * arrive.
     */
    SCAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity_start);

        RecyclerView recyclerView = findViewById(R.id.rvApps);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The adapter gets the static list itself, so appending to Apis.apps_list and notifying is
        // enough for new entries to show.
        adapter = new SCAdapter(this, Apis.apps_list);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ad_StartingActivity.this, LandingActivity.class));
            }
        });

        if (Apis.apps_list.isEmpty()) {
            new Thread(new LoadAppsTask()).start();
        }
    }

    @Override
    public void onSCItemClick(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Reads the list from the more-apps server off the main thread; a failed load leaves it empty.
     */
    class LoadAppsTask implements Runnable {
        @Override
        public void run() {
            final ArrayList<MoreHolder> apps = new ArrayList<>();
            // The request URL is Apis.Host with Apis.GLOB_ID appended directly, so Host must
            // already end with whatever separator the id needs.
            try (InputStream in = new URL(Apis.Host + Apis.GLOB_ID).openStream()) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token; an empty body makes next() throw, which the catch below
                // handles.
                JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                // Every element needs title, logo_img and url strings; getString throws
                // JSONException on a missing key, so one bad element discards the whole list.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject app = array.getJSONObject(i);
                    apps.add(new MoreHolder(app.getString("title"), app.getString("logo_img"),
                                            app.getString("url")));
                }
            } catch (Exception e) {
                Log.e("MoreApps", "loading the app list failed: " + e);
                // Returning before runOnUiThread leaves Apis.apps_list untouched and empty, so the
                // grid stays blank and the next onCreate tries again.
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is appended and the adapter notified on the main thread, the same
                    // thread the RecyclerView reads the list on.
                    Apis.apps_list.addAll(apps);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
