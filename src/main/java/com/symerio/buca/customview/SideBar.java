/*
 * Draws the 27 index characters top to bottom in equal bands and maps the height of a touch back
 * to one of them.
 */
package com.symerio.buca.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The A-Z index beside the contact list. Touching a letter selects the first row of the adapter's
 * section for it; a letter without rows (-1) leaves the list where it is.
 */
public class SideBar extends View {
	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private StickyListHeadersListView listView;
	private SectionIndexer indexer;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(StickyListHeadersListView listView) {
		this.listView = listView;
	}

	public void setAdapter(SectionIndexer indexer) {
		this.indexer = indexer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The band is found by scaling the touch y. For a height of 540, y 100 gives 100*27/540 =
		// 5, which is E. The clamp keeps touches dragged above or below the view on # or Z.
		int index = (int) (event.getY() * LETTERS.length / getHeight());
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		if (indexer != null) {
			// The char widens to int, so the indexer receives the character code as the section.
			// listView must be set whenever an indexer is.
			int position = indexer.getPositionForSection(LETTERS[index]);
			if (position != -1)
				listView.setSelection(position);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Text is 80% of a band, with each baseline 0.8 of a band down; for 540 pixels, bands are
		// 20 and text is 16.
		float letterHeight = getHeight() / (float) LETTERS.length;
		paint.setTextSize(letterHeight * 0.8f);
		for (int i = 0; i < LETTERS.length; i++)
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, letterHeight * (i + 0.8f), paint);
	}
}
