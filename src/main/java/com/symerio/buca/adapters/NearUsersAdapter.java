/*
 * Lists nearby users by buca_id as multi-select text rows; each tap flips that user's isSelected
 * and colors the row green or transparent. The resource must be a TextView, and the row's tag
 * holds its Users item so the listener, attached only on inflate, acts on the current item. Users
 * already shared are drawn grey, without highlight and not clickable, whatever their isSelected
 * says.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerio.buca.model.Users;

import java.util.ArrayList;
import java.util.List;

public class NearUsersAdapter extends ArrayAdapter<Users> {
	
	private List<Users> list = new ArrayList<Users>();
	private LayoutInflater inflater;
	private int resourceId;

	public NearUsersAdapter(Context context, int resource, List<Users> objects) {
		super(context, resource, objects);
		this.list = objects;
		this.resourceId = resource;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(resourceId, null);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the tapped view is repainted; with no notifyDataSetChanged, other rows
					// keep their look until rebound.
					Users user = (Users) v.getTag();
					user.isSelected = !user.isSelected;
					if(user.isSelected)
						v.setBackgroundColor(Color.rgb(28,212,0));
                    else
						v.setBackgroundColor(Color.alpha(0));
				}
			});
		}
		
		TextView textView = (TextView) convertView;
		if(list.get(position).isShared){
			textView.setTextColor(Color.rgb(176, 176, 176));
			textView.setBackgroundColor(Color.argb(0, 28, 212, 0));
			// Turning clickable off after the listener was set keeps taps from reaching it, and
			// the other branch turns it back on for rows recycled from a shared user.
			textView.setClickable(false);
		}
		else{
			textView.setTextColor(Color.WHITE);
			textView.setClickable(true);
			if(list.get(position).isSelected)
				textView.setBackgroundColor(Color.rgb(28,212,0));
            else
				textView.setBackgroundColor(Color.argb(0, 28, 212, 0));
		}
		textView.setText(list.get(position).buca_id);
		textView.setTag(list.get(position));
		
		
		return textView;
	}

}
