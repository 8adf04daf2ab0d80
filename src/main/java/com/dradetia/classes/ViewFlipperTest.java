/*
 * Activity that shows a layout holding a button and a view flipper, and moves the flipper to its
 * next child each time the button is clicked.
 */
package com.dradetia.classes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

public class ViewFlipperTest extends Activity{
	private ViewFlipper mViewFlipper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_flipper_test);
		 
		Button buttonNext1 = (Button) findViewById(R.id.test_btn);
		 
		mViewFlipper = (ViewFlipper) this.findViewById(R.id.test_flipper);
		 
		buttonNext1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// showNext wraps from the last child back to the first, so repeated clicks cycle
				// through the children.
				mViewFlipper.showNext();
			}
		});
	}
}
