/*
 * Lists call log entries, showing each entry's date, type and number as stored and turning its
 * duration in seconds into hours:minutes:seconds. Views are reused through a Holder kept in each
 * row's tag.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerio.buca.R;
import com.symerio.buca.model.UserCallLog;

import java.util.ArrayList;
import java.util.List;

public class CallLogAdapter extends ArrayAdapter<UserCallLog> {
	private List<UserCallLog> list = new ArrayList<UserCallLog>();
	private int resource;
	private LayoutInflater inflater;

	public CallLogAdapter(Context context, int resource,
			List<UserCallLog> objects) {
		super(context, resource, objects);
		this.list = objects;
		this.resource = resource;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = inflater.inflate(resource, null);
			Holder holder = new Holder();
			holder.durationView = (TextView)convertView.findViewById(R.id.call_duration);
			holder.timeView = (TextView)convertView.findViewById(R.id.call_date);
			holder.phoneView = (TextView) convertView.findViewById(R.id.phone);
			holder.typeView = (TextView) convertView.findViewById(R.id.call_type);
			convertView.setTag(holder);
		}
		
		Holder holder = (Holder) convertView.getTag();
		// callDuration must be an integer string, otherwise parseInt throws. For example, 3725
		// gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 5 seconds, shown as "1:2:5" because the
		// parts are not zero-padded.
		int totalSecs = Integer.parseInt(list.get(position).callDuration);
		
		int hours = totalSecs / 3600;
		int minutes = (totalSecs % 3600) / 60;
		int seconds = totalSecs % 60;
		StringBuilder sb = new StringBuilder();
		sb.append(hours);
		sb.append(":");
		sb.append(minutes);
		sb.append(":");
		sb.append(seconds);
		String timeString = sb.toString();
		
		holder.durationView.setText(timeString);
		holder.timeView.setText(list.get(position).callDate);
		holder.typeView.setText(list.get(position).callType);
		holder.phoneView.setText(list.get(position).phone);
		return convertView;
	}

	/**
	 * Row child views looked up once per inflated row.
	 */
	private class Holder{
		private TextView durationView, timeView, phoneView, typeView;
	}
}
