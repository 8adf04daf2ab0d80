/*
 * Empty View subclass whose only constructor passes the context to View.
 */
package com.dradetia.classes;

import android.content.Context;
import android.view.View;

public class HomeBookIcon extends View {

	public HomeBookIcon(Context context) {
		super(context);
	}
}
