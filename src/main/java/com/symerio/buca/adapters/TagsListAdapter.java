/*
 * Lists tags in one of two row forms, chosen by showCount. With counts on, each row holds a title
 * and a bracketed count, reached through a Holder stored in the view's tag. With counts off, the
 * inflated row itself must be a TextView showing only the name. The layout id is fixed at
 * construction, so the layout passed in must fit whichever mode is chosen.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerio.buca.R;
import com.symerio.buca.model.Tags;

import java.util.ArrayList;
import java.util.List;

public class TagsListAdapter extends ArrayAdapter<Tags> {
	private List<Tags> list = new ArrayList<Tags>();
	private LayoutInflater inflater;
	private int resourceId;
	private boolean isShowCount = true;

	public TagsListAdapter(Context context, int resource, List<Tags> objects) {
		super(context, resource, objects);
		this.list = objects;
		this.resourceId = resource;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (isShowCount) {
			if (convertView == null) {
				convertView = inflater.inflate(resourceId, null);
				Holder holder = new Holder();
				holder.counterView = (TextView) convertView.findViewById(R.id.tag_counter);
				holder.titleView = (TextView) convertView.findViewById(R.id.tag_title);

				convertView.setTag(holder);
			}

			Holder holder = (Holder) convertView.getTag();
			// Example: a tag with count 4 shows "(4)" beside its name.
			holder.counterView.setText("(" + list.get(position).count + ")");
			holder.titleView.setText(list.get(position).tagName);
		} else {
			if (convertView == null) {
				convertView = inflater.inflate(resourceId, null);
			}

			TextView textView = (TextView) convertView;
			textView.setText(list.get(position).tagName);
		}

		return convertView;
	}

	/**
	 * Takes effect on later getView calls only; rows already bound keep their current form.
	 */
	public void showCount(boolean isShow) {
		isShowCount = isShow;
	}

	private class Holder {
		TextView counterView;
		TextView titleView;
	}
}
