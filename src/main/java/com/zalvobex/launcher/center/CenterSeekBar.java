/*
 * A SeekBar whose onTouchEvent returns false without calling the parent, so touches never move the
 * thumb and progress changes only from code.
 */
package com.zalvobex.launcher.center;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class CenterSeekBar extends SeekBar {

	public CenterSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CenterSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterSeekBar(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

}
