/*
 * Serves the four drawable ids in IMAGE_IDS as ImageViews. The item is the id itself and the item
 * id is the position.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.symerio.buca.R;

/**
 * The default set of images for the cover flow, taken from drawable resources.
 */
public class ResourceImageAdapter extends BaseAdapter {
	private static final int[] IMAGE_IDS = { R.drawable.slider_image1, R.drawable.slider_image2,
			R.drawable.slider_image3, R.drawable.slider_image4 };
	private Context context;

	public ResourceImageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return IMAGE_IDS.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the resource id boxed as an Integer.
		return IMAGE_IDS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused and only given the new image. Positions outside 0 to 3 throw
		// ArrayIndexOutOfBoundsException.
		ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
		imageView.setImageResource(IMAGE_IDS[position]);
		return imageView;
	}
}
