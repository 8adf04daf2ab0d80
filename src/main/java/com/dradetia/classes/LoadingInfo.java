/*
 * Provides a centred loading banner: bold white 12sp text on a dark translucent background, either
 * covering the whole parent or as a full-width strip.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadingInfo extends TextView{
	
	public LoadingInfo(Context context, boolean isFullScreen){
		super(context);
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), CommonInfo.getFontBold()));
		setTextColor(0xffffffff);
		// Alpha 0xcc is 204 of 255, about 80% opaque, so content beneath stays faintly visible.
		setBackgroundColor(0xcc333333);
		
		RelativeLayout.LayoutParams rlp;
		if (isFullScreen)
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		else
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, -3);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(rlp);

		CommonInfo.configText(this, R.string.load_data);
		setTextSize(12f);
		// Eight density-independent pixels of vertical padding; at density 2.0 that is 16 pixels.
		setPadding(0, Math.round(8 * CommonInfo.screenDensity), 0, Math.round(8 * CommonInfo.screenDensity));
		setGravity(Gravity.CENTER);
		
		// consume clicks so views underneath are not reached
		setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				
			}
			
		});
	}
	
	

}
