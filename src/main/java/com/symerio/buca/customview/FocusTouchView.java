/*
 * Draws a green outlined 200-pixel square and moves it to wherever a touch is lifted. Every
 * constructor calls init, which centres the square on the view's measured size. onTouchEvent
 * re-centres it on the finger-up point and requests a redraw after every touch event. onDraw
 * creates the paint on first use and strokes the current square.
 */
package com.symerio.buca.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FocusTouchView extends View {
	private int width, height;
	private android.graphics.Paint rectPaint;
	private Rect drawRect;

	public FocusTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FocusTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FocusTouchView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		// Measuring with unspecified specs before any layout gives only the view's minimum size,
		// so the first square is centred on half of that.
		measure(0, 0);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		
		drawFocusRect(width/2, height/2);
	}

	private void drawFocusRect(int x, int y) {
		// Example: a centre of 300,400 gives the rectangle 200,300 to 400,500.
		drawRect = new Rect(x - 100, y - 100, x + 100, y + 100);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The paint is built on the first draw and reused afterwards.
		initPaint();
		
		canvas.drawRect(drawRect, rectPaint);
	}

	private void initPaint() {
		if (rectPaint == null) {
			rectPaint = new Paint();
			rectPaint.setStrokeWidth(2f);
			rectPaint.setStrokeJoin(Paint.Join.MITER);
			rectPaint.setStrokeCap(Paint.Cap.SQUARE);
			rectPaint.setColor(Color.GREEN);
			rectPaint.setStyle(Paint.Style.STROKE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// Only lifting the finger moves the square; down and move events still lead to the
			// invalidate call below.
			int x = (int) event.getX(), y = (int) event.getY();
			drawFocusRect(x, y);
			break;
		}
		
		invalidate();
		// Taking the down event keeps the rest of the gesture, up included, coming here.
		return true;
	}
}
