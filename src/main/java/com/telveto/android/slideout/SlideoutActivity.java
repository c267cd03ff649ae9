/*
 * Passes the cover picture, visible width and direction from the calling screen to the menu
 * activity through static fields, since prepare runs before the menu exists. onCreate picks the
 * layout by direction, pads the menu, shows the picture and animates it open. Tapping the cover or
 * pressing Back animates it closed and finishes with no transition.
 */
package com.telveto.android.slideout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * Slide-out menu screen. A screen calls prepare() with its container right before it starts the
 * menu activity (a subclass of this one); the menu then shows that picture as a cover and slides it
 * aside, by the screen width less the given width, to uncover the menu that the subclass puts in
 * R.id.slideout_placeholder.
 * Direction 1 opens from the left (layout slideout), 2 from the right (layout right_slideout).
 */
public class SlideoutActivity extends Activity {

	private static final int DURATION = 250;

	/**
	 * Shared by all instances. Each prepare recycles and replaces the previous picture, so only
	 * the latest one is kept.
	 */
	private static Bitmap sCoverBitmap = null;
	private static int sWidth = 0;
	private static int sDirection = 1;

	private ImageView mCover;

	/**
	 * Keeps a picture of the window that holds the view with this id (without the status bar),
	 * the width of it that stays visible, and the direction, for the menu activity started next.
	 */
	public static void prepare(Activity activity, int id, int width, int direction) {
		if (sCoverBitmap != null) {
			sCoverBitmap.recycle();
		}
		sCoverBitmap = null;
		View root = activity.findViewById(id).getRootView();
		Rect frame = new Rect();
		root.getWindowVisibleDisplayFrame(frame);
		// Captures only when the root has been laid out and is taller than the status bar.
		// Otherwise the cover stays null and the menu opens over an empty image.
		if (root.getWidth() > 0 && root.getHeight() > frame.top) {
			Bitmap source = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(source));
			// Crops from frame.top down: a 1080x1920 root with a 72-pixel status bar gives a
			// 1080x1848 cover.
			sCoverBitmap = Bitmap.createBitmap(source, 0, frame.top, source.getWidth(), source.getHeight() - frame.top);
		}
		sWidth = width;
		sDirection = direction;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this precedes inflating the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(sDirection == 2 ? R.layout.right_slideout : R.layout.slideout);
		// the menu keeps clear of the strip of cover that stays in sight
		findViewById(R.id.slideout_placeholder).setPadding(sDirection == 2 ? sWidth : 0, 0, sDirection == 2 ? 0 : sWidth, 0);
		mCover = (ImageView) findViewById(R.id.slidedout_cover);
		mCover.setImageBitmap(sCoverBitmap);
		mCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		open();
	}

	/** Slides the cover aside, leaving the prepared width of it in sight. */
	public void open() {
		// Example: a 1080-pixel screen and width 200 move the cover 880 pixels. It moves right for
		// direction 1 and left for direction 2, leaving 200 pixels of it in view.
		int offset = getResources().getDisplayMetrics().widthPixels - sWidth;
		mCover.animate().translationX(sDirection == 2 ? -offset : offset).setDuration(DURATION);
	}

	/** Slides the cover back over the menu, then finishes. */
	public void close() {
		mCover.animate().translationX(0).setDuration(DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				finish();
				// Zero animations, so finishing adds no transition of its own after the slide.
				overridePendingTransition(0, 0);
			}
		});
	}

	@Override
	public void onBackPressed() {
		close();
	}
}
