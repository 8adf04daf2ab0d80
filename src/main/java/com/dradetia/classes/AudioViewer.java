/*
 * Builds a full-screen page, sized CommonInfo.screenWidth by CommonInfo.screenHeight and placed at
 * horizontal offset x inside an AbsoluteLayout. The page shows a centred play icon, and a tap
 * starts AudioPlayerActivity with the stored path passed under the "audioURL" extra. setImage and
 * clearImage swap the icon's background so callers can drop the drawable and restore it later.
 */
package com.dradetia.classes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

public class AudioViewer extends RelativeLayout {
	private String audioURL;
	private View icon;

	public AudioViewer(Context context, String audioPath, int x) {
		super(context);
		AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(
				CommonInfo.screenWidth, CommonInfo.screenHeight, x, 0);
		this.setLayoutParams(alp);

		audioURL = audioPath;

		icon = new View(context);
		icon.setBackgroundResource(R.drawable.media_play_icon2);
		LayoutParams rlp = new LayoutParams(
				Math.round(120 * CommonInfo.screenDensity), Math.round(120
						* CommonInfo.screenDensity));
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		icon.setLayoutParams(rlp);
		this.addView(icon);

		// The listener is on the whole page, not the icon, so a tap anywhere on it opens the
		// player.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent();
				myIntent
						.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				myIntent.setClass(v.getContext(), AudioPlayerActivity.class);

				Bundle myBundle = new Bundle();
				myBundle.putString("audioURL", audioURL);
				myIntent.putExtras(myBundle);

				v.getContext().startActivity(myIntent);
			}
		});

	}

	public void setImage() {
		icon.setBackgroundResource(R.drawable.media_play_icon2);
	}

	public void clearImage() {
		icon.setBackgroundResource(0);
	}

}
