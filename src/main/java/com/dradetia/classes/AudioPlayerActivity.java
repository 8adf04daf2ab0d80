package com.dradetia.classes;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * This activity plays an audio file from a specified URI.
 */
public class AudioPlayerActivity extends Activity {

    private VideoView audioView;
    private String audioURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonInfo.currentActivity = this;

        setContentView(R.layout.video_player);
        CommonInfo.checkScreenDimension(this);

        audioURL = getIntent().getExtras().getString("audioURL");

        audioView = (VideoView) findViewById(R.id.videoView1);
        audioView.setMediaController(new MediaController(this));
    }

    @Override
    public void onStart() {
        audioView.setVideoURI(Uri.parse(audioURL));
        audioView.start();
        super.onStart();
    }
}
