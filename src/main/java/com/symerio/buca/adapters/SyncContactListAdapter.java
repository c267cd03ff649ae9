/*
 * Shows sync contacts as checkable rows and reports every selection change to the hosting
 * activity. getView inflates a row or reuses a recycled one, then binds it to the contact at that
 * position through its tag. The click listener, attached once per inflated row, flips that
 * contact's isSelect and counts selections across the whole list. It then calls
 * SyncContactActivity.updateSelectAll, so the adapter must be built with that activity as its
 * context.
 */
package com.symerio.buca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.symerio.buca.SyncContactActivity;
import com.symerio.buca.model.SyncContact;

import java.util.ArrayList;
import java.util.List;

public class SyncContactListAdapter extends ArrayAdapter<SyncContact> {

	private List<SyncContact> list = new ArrayList<SyncContact>();
	private LayoutInflater inflater;
	private int resource;

	public SyncContactListAdapter(Context context, int resource, List<SyncContact> objects) {
		super(context, resource, objects);
		this.resource = resource;
		list = objects;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);

		CheckedTextView chkView = null;
		if (convertView == null) {
			chkView = (CheckedTextView) inflater.inflate(resource, null);
			chkView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SyncContact sc = (SyncContact) v.getTag();
					// The new state is the opposite of the row's checked mark, which getView keeps
					// equal to the contact's isSelect, so each tap toggles it.
					sc.isSelect = !((CheckedTextView) v).isChecked();
					((CheckedTextView) v).setChecked(sc.isSelect);

					// Example: with three contacts of which two are selected after the tap, isAll
					// ends false and selectCounter ends 2.
					boolean isAll = true;
					int selectCounter = 0;
					for (SyncContact _sc : list) {
						if (_sc.isSelect == false) {
							isAll = false;
						} else {
							selectCounter++;
						}
					}

					SyncContactActivity scActivity = (SyncContactActivity) getContext();
					scActivity.updateSelectAll(isAll, selectCounter);
				}
			});

			chkView.setPadding(10, 15, 10, 15);
		} else {
			chkView = (CheckedTextView) convertView;
		}

		chkView.setChecked(list.get(position).isSelect);
		chkView.setText(list.get(position).name);
		// The tag is reset on every bind because a recycled row's listener reads its contact from
		// the tag, not from the position it was first inflated for.
		chkView.setTag(list.get(position));

		return chkView;
	}
}
