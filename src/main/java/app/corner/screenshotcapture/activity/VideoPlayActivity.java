/*
 * Plays one video whose path arrives as the "videoPath" intent extra, using the JZVideoPlayer
 * library's standard player. Back presses go to the player first, and every player is released
 * when the activity pauses.
 */
package app.corner.screenshotcapture.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.corner.screenshotcapture.R;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

public class VideoPlayActivity extends AppCompatActivity {
    String videoPath;

    @Override
    public void onBackPressed() {
        // When the player consumes the back press, the activity stays open.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases every player the library holds once the activity leaves the foreground.
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        findViewById(R.id.btn_back).setOnClickListener(new BackClickListener());

        JZVideoPlayerStandard jzVideoPlayerStandard = findViewById(R.id.videoPlayer);
        Intent intent = getIntent();
        if (intent != null) {
            videoPath = intent.getStringExtra("videoPath");
            // The player opens in its normal, non-fullscreen screen, and the title is left empty.
            jzVideoPlayerStandard.setUp(videoPath, JZVideoPlayer.SCREEN_WINDOW_NORMAL, "");


        }
    }

    /**
     * Sends the on-screen back button through onBackPressed so it acts like the system back key.
     */
    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }
}
