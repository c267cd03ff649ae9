/*
 * Shows profiles in one of two row shapes chosen by isLength, which stays false until
 * setIsWithLength is called. In the plain shape, the inflated resource itself must be a TextView
 * that holds the name. In the length shape, it must contain tag_counter and tag_title, which a
 * Holder caches. The flag has to match the resource passed to the constructor.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerio.buca.R;
import com.symerio.buca.model.MyBProfile;

import java.util.ArrayList;
import java.util.List;

public class MyBucaProfileListAdapter extends ArrayAdapter<MyBProfile> {

	private List<MyBProfile> list = new ArrayList<MyBProfile>();
	private LayoutInflater inflater;
	private boolean isLength;
	private int resourceID;

	public MyBucaProfileListAdapter(Context context, int resource, List<MyBProfile> objects) {
		super(context, resource, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = objects;
		resourceID = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused as they are, so every row must come from the same shape.
		if (!isLength) {
			TextView textView = (TextView) (convertView == null ? inflater
					.inflate(resourceID, null) : convertView);
			textView.setText(list.get(position).name);
			return textView;
		}
		else {
			
			if (convertView == null) {
				convertView = inflater.inflate(resourceID, null);
				Holder holder = new Holder();
				holder.counterView = (TextView) convertView.findViewById(R.id.tag_counter);
				holder.titleView = (TextView) convertView.findViewById(R.id.tag_title);
				convertView.setTag(holder);
			}
			
			Holder holder = (Holder) convertView.getTag();
			// Count text from totalContact and contacts, such as "(3/10)" for 3 and 10.
			String counter = "(" + list.get(position).totalContact + "/" + list.get(position).contacts + ")" ;
			holder.counterView.setText(counter);
			holder.titleView.setText(list.get(position).name);
			
			return convertView;
		}
		
	}
	
	public void setIsWithLength(boolean isLength) {
		this.isLength = isLength;
	}

	private class Holder {
		TextView counterView;
		TextView titleView;
		
	}
	
	
}
