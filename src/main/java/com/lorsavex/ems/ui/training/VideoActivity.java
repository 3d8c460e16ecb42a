/*
 * Streams the video at the URI string passed in the launching intent, with standard playback
 * controls, and starts playing as soon as the screen is created.
 */
package com.lorsavex.ems.ui.training;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.R;

/**
 * Plays the video whose link comes in EXTRA_ID_VIDEO.
 */
public class VideoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView videoView = findViewById(R.id.videoView);
        // The controller adds play, pause and seek controls on top of the video view.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("android.support.compat.intent.extra.EXTRA_ID_VIDEO")));
        videoView.start();
    }
}
