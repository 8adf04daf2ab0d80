/*
 * A bold, dark-grey 12sp label that fills its RelativeLayout parent and centers its text both
 * ways, with 8dp padding above and below; its text comes from the given resource id through
 * CommonInfo.configText.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PageInfo extends TextView {

	public PageInfo(Context context,int resId) {
		super(context);
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), CommonInfo.getFontBold()));
		setTextColor(0xFF333333);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(rlp);
		
		CommonInfo.configText(this, resId);
		setTextSize(12);
		setPadding(0, Math.round(8*CommonInfo.screenDensity), 0, Math.round(8*CommonInfo.screenDensity));
		
		setGravity(Gravity.CENTER|Gravity.CENTER);
	}

}
