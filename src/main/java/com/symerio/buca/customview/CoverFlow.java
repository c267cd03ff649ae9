/*
 * Adds nothing to Gallery; its one constructor takes the attribute set, which is the form layout
 * inflation calls.
 */
package com.symerio.buca.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The slider of ContactsSliderFragment: a Gallery of the adapter's images.
 */
public class CoverFlow extends Gallery {

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
