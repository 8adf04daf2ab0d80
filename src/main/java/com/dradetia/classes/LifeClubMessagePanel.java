/*
 * Builds a panel that fills its parent and centres a vertical LinearLayout whose width matches
 * ClubEventPanel.getPanelWidth(). A TextView is styled with 12sp grey text in the light font.
 */
package com.dradetia.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LifeClubMessagePanel extends RelativeLayout{
	
	int y;

	public LifeClubMessagePanel(Context context, int y) {
		super(context);
		this.y = y;
		
		LayoutParams rlp = new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		setLayoutParams(rlp);
		
		LinearLayout panel = new LinearLayout(context);
		LayoutParams rlp1 = new LayoutParams(ClubEventPanel.getPanelWidth(), -3);
		rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		panel.setLayoutParams(rlp1);
		panel.setOrientation(LinearLayout.VERTICAL);
		
		addView(panel);
		
		LinearLayout.LayoutParams llp1;
		
		TextView tv = new TextView(context);
		// Height 0 with weight 1 lets the text take the column's leftover height in a vertical
		// LinearLayout.
		llp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
		llp1.weight = 1;
		tv.setLayoutParams(llp1);
		tv.setTextSize(12);
		tv.setTextColor(0xff505050);
		tv.setTypeface(Typeface.createFromAsset(context.getAssets(), CommonInfo.getFontLight()));

		
	}

}
