/*
 * Draws a row of circles, sized from the radius and stroke width, one per page of the bound
 * ViewPager's adapter. setViewPager registers this view as the pager's page listener and reads the
 * current page. onPageSelected then keeps currentPage in step and redraws, and every pager event
 * is passed on to the extra listener when one is set. Changing the radius or stroke width
 * remeasures the view; changing a colour only redraws it.
 */
package com.symerio.buca.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One stroked circle per page of the bound ViewPager, the current one filled. Page changes are
 * passed on to the listener given through setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	public void setFillColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	public void setRadius(float radius) {
		this.radius = radius;
		requestLayout();
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
		invalidate();
	}

	public void setStrokeWidth(float width) {
		strokePaint.setStrokeWidth(width);
		requestLayout();
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		requestLayout();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// setViewPager must be called first, because viewPager is used here without a null check.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each cell is a diameter plus the stroke width, and the width allows two cells per page.
		// For radius 5 and stroke 2, size is 12, so three pages ask for 72 pixels wide and 13
		// high, plus padding.
		float size = 2 * radius + strokePaint.getStrokeWidth();
		int count = viewPager == null ? 0 : viewPager.getAdapter().getCount();
		setMeasuredDimension(
				resolveSize((int) (count * 2 * size) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) size + 1 + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null)
			return;
		int count = viewPager.getAdapter().getCount();
		// Centres are 4 radii apart and the row is centred. For a width of 72, radius 5 and three
		// pages, step is 20 and the circles sit at x 16, 36 and 56.
		float step = 4 * radius;
		float x = (getWidth() - step * (count - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++, x += step) {
			if (i == currentPage)
				canvas.drawCircle(x, y, radius, fillPaint);
			canvas.drawCircle(x, y, radius, strokePaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
