/*
 * Full-screen activity that builds a media swipe container. It then starts the container with the
 * JSON string extra "medias" and the starting-page extra "index".
 */
package com.dradetia.classes;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

public class MediaViewer extends Activity{

    private MediaViewerContainer container;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        CommonInfo.checkScreenDimension(this);

        container = new MediaViewerContainer(this);
        ViewGroup.LayoutParams glp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        container.setLayoutParams(glp);
        setContentView(container,glp);

        // Both extras must be present: getExtras returns null when the intent carries none, and
        // these calls would then fail.
        String data = getIntent().getExtras().getString("medias");
        int currentIndex = getIntent().getExtras().getInt("index");
        container.startShow(data,currentIndex);

    }

}
