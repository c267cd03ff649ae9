package com.symerio.buca.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.symerio.buca.R;
import com.symerio.buca.model.Users;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Rows are expected to be sorted by the first letter of fullName, because rows share a header
 * only with the rows next to them that start with the same letter.
 */
public class ShareContactListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

	private final static String TAG = "ContactsListAdapter";

	private List<Users> list;
	private Context context;
	private SharedPreferences pref;
	private LayoutInflater inflate;

	/**
	 * @param _context
	 * @param list
	 */
	public ShareContactListAdapter(Context _context, List<Users> list) {
		// Context must be an Activity, since the inflater comes from a cast to Activity.
		this.list = list;
		context = _context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		inflate = ((Activity) context).getLayoutInflater();

	}

	/**
	 * Returns the count of the items in the list.
	 * 
	 * @return
	 */
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the item of the specified position.
	 * 
	 * @param pos
	 * @return
	 * Object
	 */
	public Object getItem(int pos) {
		return list.get(pos);
	}

	/**
	 * Returns the item id of this item.
	 * 
	 * @param position
	 * @return long
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns a view of the specified position.
	 * 
	 * @param pos
	 * @param view
	 * @param group
	 * @return View
	 */
	public View getView(int pos, View view, ViewGroup group) {

		// Get the view
		view = inflate.inflate(R.layout.share_contact_item, null);

		// fullName must be non-null here and non-empty for the section and header lookups, which
		// call charAt(0).
		final Users u = list.get(pos);
		String label = u.fullName.trim();
		if (label.length() >= 0) {
			// Set the title
			CheckedTextView label_title = (CheckedTextView) view.findViewById(R.id.text1);
			label_title.setText(label);
			// The Users object rides on the view tag, so the click handler toggles the model
			// itself and the state survives rebinding.
			label_title.setTag(list.get(pos));
			label_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Users u = (Users) v.getTag();
					final CheckedTextView ctv = (CheckedTextView) v;

					u.isSelected = !u.isSelected;
					ctv.setChecked(u.isSelected);

					// Redraws the rows so any other view bound to this user shows the new checked
					// state.
					notifyDataSetChanged();
				}
			});

			label_title.setChecked(u.isSelected);
		}

		return view;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {

		// sectionIndex is compared as a character. '#' maps to the top of the list, a letter maps
		// to the first name starting with it, and an unmatched letter gives -1.
		if (sectionIndex == '#') {
			return 0;
		} else {
			for (int i = 0; i < list.size(); i++) {
				final String l = list.get(i).fullName;
				final char firstChar = l.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i;
				}
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Every row's header shows its first letter. The list draws it once per letter group (see
		// getHeaderId) and pins the one of the top row. For example, "Ann, Amy, Bob" gives headers
		// "A" at 0 and "B" at 2, and "A" stays pinned while Amy is the top row.
		final String label = list.get(position).fullName;
		final char firstChar = label.toUpperCase().charAt(0);

		Log.e("first", "firstchar " + firstChar);

		View _view = LayoutInflater.from(context).inflate(R.layout.contact_list_header, null);
		TextView text = (TextView) _view.findViewById(R.id.header_title);
		text.setText(firstChar + "");

		return _view;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows with the same first letter share a header id, so they form one group under one header.
		return list.get(position).fullName.toUpperCase().charAt(0);
	}
}
