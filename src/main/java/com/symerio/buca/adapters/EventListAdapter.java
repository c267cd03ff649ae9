/*
 * Binds a list of UserEvents to rows of a layout the caller chooses, one event per row, showing
 * its title, description, date and email. Row views are reused. The first time a row is inflated,
 * its four TextViews are looked up and stored in a Holder tag, and every later call only rebinds
 * the text.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerio.buca.R;
import com.symerio.buca.model.UserEvents;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends ArrayAdapter<UserEvents> {
	/**
	 * Refers to the same list given to the ArrayAdapter super class; getView reads rows from it by
	 * position.
	 */
	private List<UserEvents> list = new ArrayList<UserEvents>();
	private LayoutInflater inflater;
	private int resourceId;

	/**
	 * The layout must contain title, description, event_date and email views, because the Holder
	 * looks them up once per inflated row.
	 */
	public EventListAdapter(Context context, int resource, List<UserEvents> objects) {
		super(context, resource, objects);
		this.list = objects;
		resourceId = resource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated without a parent, so the layout parameters of the XML root are not applied.
			convertView = inflater.inflate(resourceId, null);
			Holder holder = new Holder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
			holder.dateView = (TextView) convertView.findViewById(R.id.event_date);
			holder.emailView = (TextView) convertView.findViewById(R.id.email);

			convertView.setTag(holder);
		}

		Holder holder = (Holder) convertView.getTag();
		UserEvents event = list.get(position);
		holder.titleView.setText(event.title);
		holder.descriptionView.setText(event.description);
		holder.dateView.setText(event.date);
		holder.emailView.setText(event.email);

		return convertView;
	}

	private class Holder {
		TextView titleView;
		TextView descriptionView;
		TextView dateView;
		TextView emailView;
	}
}
