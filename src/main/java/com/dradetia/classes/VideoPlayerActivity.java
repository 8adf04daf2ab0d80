/*
 * Plays a video whose address arrives as the "videoURL" extra, with a MediaController for playback
 * controls. onCreate wires the VideoView to the controller, onStart loads the URI and starts
 * playback each time the activity becomes visible, and onPause records the playback position in
 * pausedPosition.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * This activity plays a video from a specified URI.
 */
public class VideoPlayerActivity extends Activity {

    private VideoView videoView;
    private int pausedPosition;
    private MediaController mediaController;
    private String videoURL;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonInfo.currentActivity = this;
        
        setContentView(R.layout.video_player);
        CommonInfo.checkScreenDimension(this);

        videoURL = getIntent().getExtras().getString("videoURL");

        videoView = (VideoView) findViewById(R.id.videoView1);
        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        // pausedPosition stays -1 until the first onPause.
        pausedPosition = -1;
    }

    @Override
    public void onStart() {
        // The URI is set here rather than in onCreate, so a return from the background loads the
        // video again.
        videoView.setVideoURI(Uri.parse(videoURL));
        videoView.start();
        super.onStart();
    }
    
    @Override
    public void onPause() {
        pausedPosition = videoView.getCurrentPosition();
        super.onPause();
    }
}
