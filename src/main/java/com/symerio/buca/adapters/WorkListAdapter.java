/*
 * Shows work history entries as rows of three labelled text lines. getView inflates the given
 * layout only when no recycled view is offered. It caches the position, company and summary
 * TextViews in a Holder stored as the view's tag, then fills them from the WorkDetails at that
 * position.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerio.buca.R;
import com.symerio.buca.model.WorkDetails;

import java.util.ArrayList;
import java.util.List;

public class WorkListAdapter extends ArrayAdapter<WorkDetails> {
	private List<WorkDetails> list = new ArrayList<WorkDetails>();
	private LayoutInflater inflater;
	private int resourceId;

	public WorkListAdapter(Context context, int resource, List<WorkDetails> objects) {
		super(context, resource, objects);
		this.list = objects;
		resourceId = resource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// findViewById runs once per inflated row; recycled rows reach the same TextViews through
		// the tag, so the layout must contain the position, company and summary ids.
		if (convertView == null) {
			convertView = inflater.inflate(resourceId, null);
			Holder holder = new Holder();
			holder.positionView = (TextView) convertView.findViewById(R.id.position);
			holder.companyView = (TextView) convertView.findViewById(R.id.company);
			holder.summaryView = (TextView) convertView.findViewById(R.id.summary);
			
			convertView.setTag(holder);
		}
		
		Holder holder = (Holder) convertView.getTag();
		WorkDetails wd = list.get(position);
		// A null field shows as the text "null" after its label, since Java string concatenation
		// turns null into "null".
		holder.positionView.setText("Position: " + wd.position);
		holder.companyView.setText("Company: " + wd.companyName);

		String summary = "Description: " + wd.description;
		holder.summaryView.setText(summary);
		
		return convertView;
	}

	private class Holder {
		TextView summaryView;
		TextView companyView;
		TextView positionView;
	}
}
