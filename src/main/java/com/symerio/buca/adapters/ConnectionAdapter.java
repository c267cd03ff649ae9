/*
 * Binds a list of Connections to CheckedTextView rows and keeps each row's checkmark in step with
 * the item's isSelect flag. Clicking a row flips the flag of the item stored in the row's tag. It
 * then recounts the whole list and reports two things to the hosting ConnectionListActivity:
 * whether every item is selected, and how many are.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.symerio.buca.ConnectionListActivity;
import com.symerio.buca.model.Connections;

import java.util.ArrayList;
import java.util.List;

public class ConnectionAdapter extends ArrayAdapter<Connections> {
	
	private List<Connections> list = new ArrayList<Connections>();
	private LayoutInflater inflater;
	private int resource;
	
	public ConnectionAdapter(Context context, int resource, List<Connections> objects) {
	   	super(context, resource, objects);
	   	
	   	inflater = LayoutInflater.from(context);
	   	this.resource = resource;
	   	// Holds the same list the base adapter holds, so the click handler's recount sees the live
	   	// items.
	   	list = objects;
    }
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);
		CheckedTextView chkView;
		
		if (convertView == null) 
		{
			chkView = (CheckedTextView) inflater.inflate(resource, null);						
			// One listener is attached per inflated view; because it reads the item from the tag,
			// a recycled view still acts on the item it currently shows.
			chkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Connections sc = (Connections) v.getTag();
					// The new state is the inverse of the box's current check, e.g. a checked row
					// sets isSelect to false.
					sc.isSelect = !((CheckedTextView) v).isChecked();
					((CheckedTextView) v).setChecked(sc.isSelect);							
					// Count selected connections and check whether all are selected
					boolean isAll = true;
					int selectCounter = 0;
					for (Connections connection: list) {
						if (!connection.isSelect) {
							isAll = false;
						} else selectCounter++;
					}
					// The context must be a ConnectionListActivity, otherwise this cast throws.
					ConnectionListActivity scActivity = (ConnectionListActivity) getContext();	
					scActivity.updateSelectAll(isAll, selectCounter);
				}
			});
		
			chkView.setPadding(10, 15, 10, 15);
		} else {
			chkView = (CheckedTextView) convertView;
		}
		
		chkView.setChecked(list.get(position).isSelect);
		chkView.setText(list.get(position).name);
		// The tag is refreshed on every bind so the shared click listener resolves the right item.
		chkView.setTag(list.get(position));
		
		return chkView;   	
	}
}
