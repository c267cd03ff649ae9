/*
 * Binds Users to checkable rows for choosing contacts, with sticky letter headers. Clicking a name
 * flips the tagged user's isSelected and calls notifyDataSetChanged, and the redraw reads
 * isSelected back to set the check mark. getHeaderId gives each row its own header, and
 * getHeaderView hides repeats by returning an empty View when a row's upper-cased initial matches
 * the previous row's.
 */
package com.symerio.buca.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerio.buca.R;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ExportListAdapter extends ArrayAdapter<Users>
implements StickyListHeadersAdapter
{	  

	private Context context;
	private List<Users> list = new ArrayList<Users>();
	private ImageLoader iLoader;
	public boolean isSelectMode;
	private LayoutInflater inflate;
	private int resource;

	public ExportListAdapter(Context context, int textViewResourceId, List<Users> objects ) {
		super( context, textViewResourceId, objects );
		this.context = context;
		list = objects;
		iLoader = new ImageLoader(context);
		iLoader.setIsSampe(true);
		iLoader.setLandscapeMode(false);
		// The context must be an Activity, since its layout inflater is taken through this cast.
		inflate = ((Activity)context).getLayoutInflater();

		resource = textViewResourceId;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout comes from the constructor's resource id and must contain a
		// CheckedTextView with id text1. It is inflated anew on every call.
		View view = inflate.inflate(resource, null);

		Users u = list.get(position);

		String currentStr = u.fullName.trim();

		if (currentStr.length() >= 0) {
			CheckedTextView nameView = (CheckedTextView) view.findViewById(R.id.text1);
			nameView.setText(currentStr);
			
			// The click handler reads the user from this tag, so it does not need the row's
			// position when the click arrives.
			nameView.setTag(list.get(position));
			nameView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Users u = (Users) v.getTag();
					u.isSelected = !u.isSelected;
					notifyDataSetChanged();
				}
			});

			nameView.setChecked(u.isSelected);	
		}

		return view;
	}

	
	public View getHeaderView(int position, View convertView,ViewGroup parent) {
		String currentStr = list.get(position).fullName;
		// An empty fullName makes charAt(0) throw StringIndexOutOfBoundsException, here or when
		// the previous name is read below.
		char firstChar = currentStr.toUpperCase().charAt(0);
		View v;
		if(position == 0) {
			v = LayoutInflater.from(context).inflate(R.layout.contact_list_header, null);
			TextView text = (TextView) v.findViewById(R.id.header_title);
			text.setText(firstChar + "");
		} else {

			String preStr = list.get(position-1).fullName;

			char previousSection;
			previousSection = preStr.toUpperCase().charAt(0);

			// Example: names "Ann", "Alex", "Ben" get headers "A", an empty View, then "B".
			if(firstChar == previousSection) {

				v = new View(context);

			} else {

				v = LayoutInflater.from(context).inflate(R.layout.contact_list_header, null);
				TextView text = (TextView) v.findViewById(R.id.header_title);
				text.setText(firstChar+"");
			}
		}

		return v;
	}

	@Override
	public long getHeaderId(int position) {
		// Each position is its own header id, so repeated letters are hidden only by the empty
		// Views from getHeaderView.
		return position;
	}


	private class Holder {	

		TextView nameView;
		ImageView imageView;
		CheckBox chkSelect;
	}

}
