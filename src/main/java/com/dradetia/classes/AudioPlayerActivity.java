/*
 * Copies the audioURL extra into videoURL on the same intent before the inherited onCreate runs,
 * so the video player setup sees the audio address.
 */
package com.dradetia.classes;

import android.os.Bundle;

/**
 * This activity plays an audio file from the "audioURL" extra, in the video player's view.
 */
public class AudioPlayerActivity extends VideoPlayerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("videoURL", getIntent().getStringExtra("audioURL"));
        super.onCreate(savedInstanceState);
    }
}
