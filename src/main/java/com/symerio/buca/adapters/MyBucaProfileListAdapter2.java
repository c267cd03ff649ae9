/*
 * Shows profiles as single-select text rows and highlights the selected one in green. The row
 * resource must be a TextView. Each row carries its MyBProfile as tag, so the click listener,
 * attached only on inflate, acts on the item the row now shows. The isSelected flags on the items
 * hold the selection across recycling.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerio.buca.model.MyBProfile;

import java.util.ArrayList;
import java.util.List;

public class MyBucaProfileListAdapter2 extends ArrayAdapter<MyBProfile> {

	private List<MyBProfile> list = new ArrayList<MyBProfile>();
	private LayoutInflater inflater;
	private int resourceID;

	public MyBucaProfileListAdapter2(Context context, int resource, List<MyBProfile> objects) {
		super(context, resource, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = objects;
		resourceID = resource;
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = inflater.inflate(resourceID, null);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					// Every flag is cleared first, including the tapped one, so the toggle below
					// always ends true and a tap selects its row rather than deselecting it.
					// notifyDataSetChanged then rebinds the rows so the old choice loses its
					// highlight.
					for(MyBProfile mbp: list)
						mbp.isSelected = false;
					
					MyBProfile mybProfile = (MyBProfile) v.getTag();
					mybProfile.isSelected = !mybProfile.isSelected;
					if(mybProfile.isSelected)
						v.setBackgroundColor(Color.rgb(28,212,0));
                    else
						v.setBackgroundColor(Color.alpha(0));
					
					notifyDataSetChanged();
				}
			});
		}
		

		
		TextView textView = (TextView) convertView;
		textView.setText(list.get(position).name);
		
		// Color.argb with alpha 0 is fully transparent, so unselected rows show no background.
		if(list.get(position).isSelected)
			textView.setBackgroundColor(Color.rgb(28,212,0));
        else
        	textView.setBackgroundColor(Color.argb(0, 28, 212, 0));
		
		textView.setTag(list.get(position));
		return textView;

	} 


  }
