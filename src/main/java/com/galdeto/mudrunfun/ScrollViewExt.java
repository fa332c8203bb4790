/*
 * A plain ScrollView subclass with the constructor that layout inflation calls, adding no behavior
 * of its own.
 */
package com.galdeto.mudrunfun;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The ScrollView of the races list, the view that ScrollViewListener names.
 */
public class ScrollViewExt extends ScrollView {

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
